/*
 * Merges queued PDF jobs on a background thread into one destination file, appending each new
 * batch to whatever that file already holds. Producers call addJob or wakeUp, which set pending
 * and notify under the jobs lock. run() waits on that lock until every queued job is ready or
 * timed out and no new job has arrived for a quiet period. It then renames or merges the batch and
 * deletes the merged sources. Outcomes go to the MergeListener as onMergeFinished or onMergeError,
 * and cancel() ends the loop.
 */
package com.privitra;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

/**
 * Merges the PDF files of queued WatchedPath jobs into one destination file.
 *
 */
public final class PdfMergeThread extends Thread {

    /**
     * Guarded by its own monitor, which is also the wait/notify object shared by run(), addJob,
     * wakeUp and cancel.
     */
    private List<WatchedPath> jobs = new ArrayList<WatchedPath>();
    private Path destPath;
    /**
     * pending means a job or a wake-up arrived since the last scan, and it sends run() back to
     * scan and wait before merging. running is cleared only by cancel().
     */
    private volatile boolean pending, running;
    private MergeListener listener;
    /**
     * waitMillis is the quiet period after all jobs are ready. timeoutMillis caps waitTime, which
     * is counted per batch across all not-ready jobs. The constructor always replaces the 1200000
     * default.
     */
    private int waitMillis, timeoutMillis = 1200000;
    public String tag, note;

    /**
     * Creates a merger that writes all queued jobs into one destination file.
     *
     * @param destPath
     * @param listener
     * @param timeoutMillis
     */
    public PdfMergeThread(Path destPath, MergeListener listener, int timeoutMillis) {
        setName("PDFMerger");
        waitMillis = 3889;
        this.destPath = destPath;
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Returns false for a job already queued, as judged by WatchedPath.equals. Otherwise it queues
     * the job and wakes the merger, so the quiet period starts over.
     */
    public final boolean addJob(WatchedPath job) {
        synchronized (jobs) {
            if (!jobs.contains(job)) {
                jobs.add(job);
            } else {
                return false;
            }
            pending = true;
            jobs.notifyAll();
            return true;
        }
    }

    /**
     * Linear search under the lock for the queued job whose path equals the given one. It returns
     * null when none matches, including once the job was renamed or merged and removed.
     */
    public final WatchedPath findJob(Path path) {
        synchronized (jobs) {
            Iterator<WatchedPath> iter = jobs.iterator();
            WatchedPath job;
            do {
                if (!iter.hasNext()) {
                    return null;
                }
                job = iter.next();
            } while (!job.path.equals(path));
            return job;
        }
    }

    /**
     * Cuts short a wait in run(), and setting pending postpones the merge by another scan and
     * quiet period.
     */
    public final void wakeUp() {
        synchronized (jobs) {
            pending = true;
            jobs.notifyAll();
        }
    }

    @Override
    public final void run() {
        int waitTime, total = 0;
        pending = true;

        boolean join;

        running = true;
        // Deleting any old destination first means the first batch is renamed or merged on its
        // own, without an earlier result in front of it.
        if (Files.exists(destPath)) {
            try {
                Files.delete(destPath);
            } catch (IOException e) {
                listener.onMergeError("Can not delete dest file: " + destPath.toString());
                return;
            }
        }
        while (running) {
            synchronized (jobs) {
                // waitTime restarts for each batch, so the timeout limits one batch, not the
                // thread's whole life.
                waitTime = 0;
                while (running) {
                    join = false;
                    // Scans from newest to oldest. Each not-ready job costs a 300 ms wait, during
                    // which the lock is released so addJob can run, and the scan repeats while any
                    // job was not ready. Example with timeoutMillis 600 and one job that never
                    // becomes ready: waitTime goes 300, 600, 900, and at 900 the job is dropped.
                    while (pending || join) {
                        pending = false;
                        join = false;
                        for (int i = jobs.size() - 1; i >= 0; i--) {
                            if (!jobs.get(i).ready && running) {
                                join = true;
                                try {
                                    jobs.wait(300);
                                } catch (InterruptedException e) {
                                }
                                waitTime += 300;
                                // Removing at i and then breaking keeps the index valid. The
                                // dropped job's file is not touched, and join forces a fresh scan.
                                if (waitTime > timeoutMillis) {
                                    jobs.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                    try {
                        // Quiet period: a new job or wakeUp during this wait sets pending and
                        // sends the batch back to scanning.
                        jobs.wait(waitMillis);
                    } catch (InterruptedException e1) {
                    }
                    // Goes on to merge once nothing new arrived and the queue holds something or
                    // the batch timed out. An empty queue with no timeout keeps waiting.
                    if (!pending && (!jobs.isEmpty() || waitTime > timeoutMillis)) {
                        break;
                    }
                }
                String err = null;
                // One job plus an existing destination takes the merge branch, because that job
                // must be appended to the file rather than renamed over it.
                switch ((jobs.size() == 1 && Files.exists(destPath)) ? 2 : jobs.size()) {
                    case 0:
                        err = (waitTime > timeoutMillis) ? "PDF converting timeout." : "Input is null";
                        listener.onMergeError(err);
                        break;
                    case 1:
                        // A lone job with no existing destination is only renamed, and it is
                        // reported with a count of 1 rather than the running total.
                        Path dest = jobs.remove(0).path;
                        boolean renameSuccess = false;
                        try {
                            Files.move(dest, destPath);
                            renameSuccess = true;
                        } catch (IOException e) {
                        }
                        if (renameSuccess) {
                            listener.onMergeFinished(destPath.toString(), 1);
                        } else {
                            listener.onMergeError("Can not change file name to " + destPath.toString() + " from " + dest.toString());
                        }
                        break;
                    default:
                        String errorMsg = null;
                        PDFMergerUtility merger = new PDFMergerUtility();
                        // total adds up every job merged in this branch over the thread's life. A
                        // batch of 2 followed later by a batch of 3 reports 5.
                        total += jobs.size();
                        Path lSource = jobs.remove(0).path;
                        // The merge writes to a randomly named file next to the first source, so
                        // the destination is replaced only after a complete merge.
                        Path target = lSource.getParent().resolve(UUID.randomUUID().toString() + ".pdf");
                        merger.setDestinationFileName(target.toString());
                        List<Path> paths = new ArrayList<>();
                        List<InputStream> inputStreams = new ArrayList<>();
                        try {
                            // An existing destination is added as the first source, so earlier
                            // results stay in front and the batch follows in queue order.
                            if (Files.exists(destPath)) {
                                InputStream zero = Files.newInputStream(destPath);
                                merger.addSource(zero);
                                inputStreams.add(zero);
                            }
                            InputStream fis = Files.newInputStream(lSource);
                            merger.addSource(fis);
                            inputStreams.add(fis);
                            paths.add(lSource);
                            for (int i = 0, max = jobs.size(); i < max; i++) {
                                Path source = jobs.remove(0).path;
                                paths.add(source);
                                fis = Files.newInputStream(source);
                                merger.addSource(fis);
                                inputStreams.add(fis);
                            }

                            // Keeps up to 12000000 bytes in main memory and spills the rest to
                            // temporary files.
                            merger.mergeDocuments(MemoryUsageSetting.setupMixed(12000000L));
                            for (InputStream is : inputStreams) {
                                is.close();
                            }
                            inputStreams.clear();
                            // Source files are deleted only after mergeDocuments has returned; a
                            // delete failure is printed and does not stop the merge.
                            for (Path path : paths) {
                                try {
                                    Files.delete(path);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                            paths.clear();
                            // The old destination is already inside the merged file, so it is
                            // deleted before the merged file takes its name. A failed delete or
                            // rename reports an error and ends the thread.
                            if (Files.exists(destPath)) {
                                boolean deleSucess = false;
                                try {
                                    Files.delete(destPath);
                                    deleSucess = true;
                                } catch (IOException e1) {
                                }
                                if (!deleSucess) {
                                    listener.onMergeError("Can not dealte " + destPath.toString());
                                    return;
                                }
                            }
                            renameSuccess = false;
                            try {
                                Files.move(target, destPath);
                                renameSuccess = true;
                            } catch (IOException e) {
                            }
                            if (!renameSuccess) {
                                listener.onMergeError("Can not rename to " + destPath.toString() + " from " + target.toString());
                                return;
                            } else {
                                try {
                                    // A short wait with the lock released. A job arriving in it
                                    // suppresses the finished report, and the next batch appends
                                    // to the file.
                                    jobs.wait(333);
                                } catch (InterruptedException e) {
                                }
                                if (!pending && jobs.size() <= 0) {
                                    listener.onMergeFinished(destPath.toString(), total);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMsg = e.toString();
                            listener.onMergeError(errorMsg);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Clears the queue and wakes run() so its loops see running false; the files of cleared jobs
     * are not touched.
     */
    public final void cancel() {
        synchronized (jobs) {
            running = false;
            pending = false;
            jobs.clear();
            jobs.notifyAll();
        }
    }
}
