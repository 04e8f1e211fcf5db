package com.privitra.recording;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to listen for new files created in the folder and any of the
 * sub-folders
 * 
 */
public class RecordingFileWatcher implements Runnable {

	/**
	 * One watcher per folder, shared so a folder found again reuses its watcher. The map is not
	 * synchronized.
	 */
	private static Map<File, RecordingFileWatcher> watchers = new HashMap<>();

	private List<RecordingFileListener> listeners = new ArrayList<>();
	private File targetFolder;
	private WatchService watchService;
	private boolean keepPolling = false;

	/**
	 * Construct a file watcher to monitor a folder and its sub-folders
	 * 
	 * @param targetFolderToWatch
	 *            The folder to watch
	 */
	private RecordingFileWatcher(File targetFolderToWatch) {
		targetFolder = targetFolderToWatch;
	}

	/**
	 * Factory method to create a recording file watcher for normal folder.
	 * 
	 * @param watchedFolder
	 *            The folder to watch
	 * 
	 * @return the watcher of the folder
	 */
	public static RecordingFileWatcher newWatcher(File watchedFolder) {
		RecordingFileWatcher watcher = watchers.get(watchedFolder);
		if (watcher == null) {
			watcher = new RecordingFileWatcher(watchedFolder);
			watchers.put(watchedFolder, watcher);
		}
		return watcher;
	}

	/**
	 * Start the monitoring thread to start listening for file changes
	 */
	public void startWatching() {
		// Does nothing if already polling or the folder is missing, so a second call starts no
		// second thread.
		if (keepPolling || !targetFolder.exists())
			return;
		Thread thread = new Thread(this);
		// A daemon thread, so an active watcher does not keep the JVM alive.
		thread.setDaemon(true);
		keepPolling = true;
		thread.start();
	}

	/**
	 * Stop monitoring this folder and all its sub-folders
	 */
	public void stopWatching() {
		// Only takes effect after the next event, because the polling thread blocks in take().
		keepPolling = false;
	}

	@Override
	public void run() {
		try {
			// Initialize the watch service
			watchService = FileSystems.getDefault().newWatchService();
			// Registers every existing subfolder for ENTRY_CREATE only, so the modify and delete
			// branches in callback never fire.
			Files.walkFileTree(Paths.get(targetFolder.getAbsolutePath()), new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes atts) throws IOException {
					path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
					return FileVisitResult.CONTINUE;
				}
			});

			while (keepPolling) {
				// pollFolderChanges returns false once the root folder's key is invalid, for
				// example when the root folder is deleted, and that ends polling.
				if (!pollFolderChanges(watchService))
					keepPolling = false;
			}
		} catch (IOException | InterruptedException | ClosedWatchServiceException t) {
			// Any failure ends the watcher and marks the thread as interrupted.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Distributes the file events to all listeners
	 * 
	 * @param w
	 *            The watch service to get new events from
	 * @return The canPoll status of the folder
	 * @throws InterruptedException
	 */
	protected boolean pollFolderChanges(WatchService w) throws InterruptedException {
		final WatchKey key = w.take();
		final Path eventPath = (Path) key.watchable();
		for (WatchEvent<?> event : key.pollEvents()) {
			callback(event.kind(), eventPath.resolve((Path) event.context()).toFile());
		}
		return key.reset() || !eventPath.equals(Paths.get(targetFolder.getAbsolutePath()));
	}

	/**
	 * Notify all listeners of the file event
	 * 
	 * @param kind
	 *            The type of event fired
	 * @param file
	 *            The file created/modified or deleted event
	 */
	protected void callback(WatchEvent.Kind<?> kind, File file) {
		for (RecordingFileListener listener : listeners) {
			if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
				listener.onCreated(file);
				if (file.isDirectory()) {
					// A new subfolder gets its own watcher and thread that carries the same
					// listener. This happens once per listener, and a listener already present is
					// not added again.
					RecordingFileWatcher subWatcher = newWatcher(file);
					if (!subWatcher.getListeners().contains(listener))
						subWatcher.addListener(listener);
					subWatcher.startWatching();
				}
			} else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
				listener.onModified(file);
			} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
				listener.onDeleted(file);
			}
		}
	}

	public RecordingFileWatcher addListener(RecordingFileListener aListener) {
		listeners.add(aListener);
		return this;
	}

	public RecordingFileWatcher removeListener(RecordingFileListener aListener) {
		listeners.remove(aListener);
		return this;
	}

	public List<RecordingFileListener> getListeners() {
		return listeners;
	}
}
