/*
 * Runs on its own thread and gathers PDF files into one destination file. Callers add PdfSource
 * entries with enqueue and wake the thread with signal. The thread waits until every queued source
 * is ready or a time budget runs out, then waits one more poll interval for further work. A lone
 * source with no destination yet is simply moved into place; otherwise the existing destination
 * and all queued sources are merged by PDFBox into a temporary file, the sources are deleted, and
 * the temporary file replaces the destination. The pending list serves as both the lock for all
 * shared state and the wait/notify monitor.
 */
package com.privitra;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

public final class PdfMerger extends Thread {
    private volatile boolean running;
    private volatile boolean pendingWork;
    private int pollIntervalMs;
    private MergeListener listener;
    private Path destination;
    /**
     * The timeout argument overrides the 20-minute default, because field initializers run before
     * this body wherever they appear in the class.
     */
    public PdfMerger(final Path dest, MergeListener ml, int timeout) {
        setName("PDFMerger");
        pollIntervalMs = 3889;
        destination = dest;
        listener = ml;
        timeoutMs = timeout;
    }
    /**
     * Sources in enqueue order. The list is only touched while holding its own monitor, which
     * run() also waits on.
     */
    private List<PdfSource> pending = new ArrayList<PdfSource>();
    public String title;
    public String tag;
    /**
     * Returns false and leaves the list unchanged when a source with the same path is already
     * queued, since PdfSource compares by path.
     */
    public final boolean enqueue(PdfSource ps) {
        synchronized(pending) {
            if (!pending.contains(ps)) {
                pending.add(ps);
                pendingWork = true;
                pending.notifyAll();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Linear scan under the lock; returns null once the source has been taken for a merge or if it
     * was never added.
     */
    public final PdfSource findBySource(Path path) {
        synchronized (pending) {
            for (PdfSource s : pending) {
                if (s.path.equals(path)) {
                    return s;
                }
            }
        }
        return null;
    }

    private int timeoutMs = 1200000;  // 20m
    /**
     * Wakes the run loop so it rescans readiness, for example after a producer sets ready on a
     * queued source.
     */
    public final void signal() {
        synchronized (pending) {
            pendingWork = true;
            pending.notifyAll();
        }
    }
    @Override
    public final void run() {
        // Cumulative count of sources merged across rounds, reported when a merge finishes.
        int mergeSize = 0;
        pendingWork = true;
        running = true;
        // The destination is cleared before the first round so the results start from nothing; if
        // the delete fails, the error is reported and the thread ends.
        if (Files.exists(destination)) {
            try {
                Files.delete(destination);
            } catch (IOException e) {
                listener.onMergeError("Can not delete dest file: " + destination.toString());
                return;
            }
        }
        while (running) {
            synchronized (pending) {
                // Milliseconds spent waiting on unready sources in this round, growing by 300 with
                // each wait.
                int timeout = 0;
                while (true) {
                    if (!running) break;
                    boolean waited = false;
                    // Keeps rescanning while new work has arrived or any source was still unready.
                    // The scan runs from the end so that removing index i does not skip any
                    // entries. Once the budget is passed, the current unready source is dropped.
                    // Because timeout is not reset within the round, each further unready source
                    // is dropped after one more 300 ms wait; with a 1200000 ms budget, for
                    // example, the first drop happens at 1200300.
                    while (pendingWork || waited) {
                        pendingWork = false;
                        waited = false;
                        for (int i = pending.size() - 1; i >= 0; i--) {
                            PdfSource s = pending.get(i);
                            if (!s.ready && running) {
                                waited = true;
                                try {
                                    pending.wait(300L);
                                } catch (InterruptedException e){
                                    // ignore
                                }
                                timeout +=  300;
                                if (timeout > timeoutMs) {
                                    pending.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                    try {
                        // A quiet period so that sources arriving shortly afterwards are batched
                        // into the same merge; enqueue or signal cut it short and set pendingWork.
                        pending.wait(pollIntervalMs);
                    } catch (InterruptedException e){
                        // ignore
                    }
                    // Leaves to merge only after a quiet interval with something queued, or once
                    // the budget has run out even if nothing is left. With an empty queue and no
                    // timeout, it keeps polling.
                    if (!pendingWork && (!pending.isEmpty() || timeout > timeoutMs)) {
                        break;
                    }
                }
                boolean error = false;
                // One source plus an existing destination takes the merge branch, so the new pages
                // are appended instead of the destination being replaced. For example, size 1 with
                // a destination present selects 2.
                switch ((pending.size() == 1 && Files.exists(destination)) ? 2 : pending.size()) {
                    // Reached when every timed-out source was dropped, or when shutdown emptied
                    // the list and stopped the loop.
                    case 0: {
                        String reason = "Input is null";
                        if (timeout > timeoutMs) {
                            reason = "PDF converting timeout.";
                        }
                        listener.onMergeError(reason);
                        break;
                    }
                    case 1: {
                        // No destination exists here, so the file is moved as it is; mergeSize is
                        // not increased on this path.
                        Path f = pending.remove(0).path;
                        boolean rn = true;
                        try {
                            Files.move(f, destination);
                        } catch (IOException e) {
                            rn = false;
                        }
                        if (rn){
                            listener.onMergeFinished(destination.toString(), 1);
                        } else {
                            listener.onMergeError("Can not change file name to " + destination.toString() +
                            " from " + f.toString());
                        }
                        break;
                    }
                    default: {
                        PDFMergerUtility pdf = new PDFMergerUtility();
                        // Counts only the queued sources, not the existing destination.
                        mergeSize += pending.size();
                        Path pPdf = pending.remove(0).path;
                        // The temporary output goes next to the first source under a random UUID
                        // name.
                        Path output = pPdf.getParent().resolve(UUID.randomUUID().toString() + ".pdf");
                        pdf.setDestinationFileName(output.toString());
                        List<Path> files = new ArrayList<Path>();
                        List<InputStream> iss = new ArrayList<InputStream>();
                        try {
                            // The existing destination is added first, so earlier results come
                            // before the new files. The remaining files follow in enqueue order,
                            // because each one is taken from index 0.
                            if (Files.exists(destination)) {
                                InputStream is = Files.newInputStream(destination);
                                pdf.addSource(is);
                                iss.add(is);
                            }
                            InputStream is = Files.newInputStream(pPdf);
                            pdf.addSource(is);
                            iss.add(is);
                            files.add(pPdf);

                            // i holds the size before the loop starts, because every iteration
                            // shrinks the list.
                            for (int i = pending.size(), j = 0; j < i; j++) {
                                pPdf = pending.remove(0).path;
                                files.add(pPdf);
                                is = Files.newInputStream(pPdf);
                                pdf.addSource(is);
                                iss.add(is);
                            }
                            // PDFBox keeps up to 12000000 bytes in memory and spills the rest to
                            // temporary files.
                            pdf.mergeDocuments(MemoryUsageSetting.setupMixed(12000000L));
                            // The inputs are closed before their files are deleted below.
                            for (InputStream is1 : iss) {
                                is1.close();
                            }
                            iss.clear();
                            // A source that cannot be deleted is only printed; the round still
                            // completes.
                            for (Path pPdf1 : files) {
                                try {
                                    Files.delete(pPdf1);
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                }
                            }
                            files.clear();
                            boolean rn = false;
                            // Files.move without REPLACE_EXISTING fails when the target exists, so
                            // the old destination must be removed first; if that fails, the thread
                            // stops after reporting.
                            if (Files.exists(destination)) {
                                try {
                                    Files.delete(destination);
                                    rn = true;
                                } catch (IOException e) {
                                    rn = false;
                                }
                                if (!rn) {
                                    listener.onMergeError("Can not dealte " + destination.toString());
                                    error = true;
                                    break;
                                }
                            }
                            rn = true;
                            try {
                                Files.move(output, destination);
                            } catch (IOException e){
                                rn = false;
                            }
                            if (!rn) {
                                error = true;
                                listener.onMergeError("Can not rename to " + destination.toString() +
                                        " from " + output.toString());
                                break;
                            }
                            try {
                                // A short pause so that a source arriving just after the merge
                                // holds back the finished callback; the next round then merges it
                                // in and reports the larger total.
                                pending.wait(333L);
                            } catch (InterruptedException e){
                                // ignore
                            }
                            if ((!pendingWork) && (pending.size() <= 0)) {
                                listener.onMergeFinished(destination.toString(), mergeSize);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onMergeError(e.toString());
                        }
                        break;
                    }
                }
                // Only a failure to delete or rename around the merge result ends the thread.
                if (error) {
                    return;
                }
            }
        }
    }
    /**
     * Under the lock, stops the loop, drops all queued sources and wakes a waiting run().
     */
    public final void shutdown() {
        synchronized(pending) {
            running = false;
            pendingWork = false;
            pending.clear();
            pending.notifyAll();
        }
    }
}
