/*
 * Presents a directory listing fetched in full beforehand as a lazily filtered DirectoryStream of
 * child paths. Each entry name is resolved against the directory path, the optional filter decides
 * whether it is returned, and the iterator looks one element ahead and caches it until next()
 * hands it out. Every iterator draws from the single entry cursor made in the constructor, so a
 * second iterator continues where the first stopped.
 */
package com.privitra.smb2.filesystem;

import com.privitra.smb2.file.information.FileIdBothDirectoryInformation;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class SMB2DirectoryStream<T extends Path> implements DirectoryStream<T> {

	private SMB2Path smb2Path;

	private List<FileIdBothDirectoryInformation> fileDirectoryInfos;

	private Filter<? super Path> filter;

	private boolean open = true;

	private Iterator<T> iterator;

	private Iterator<FileIdBothDirectoryInformation> fdInfoIterator;

	public SMB2DirectoryStream(SMB2Path smb2Path, List<FileIdBothDirectoryInformation> fileDirectoryInfos,
			Filter<? super Path> filter) {
		this.smb2Path = smb2Path;
		this.fileDirectoryInfos = fileDirectoryInfos;
		this.filter = filter;
		fdInfoIterator = this.fileDirectoryInfos.iterator();
	}

	private synchronized boolean isOpen() {
		return open;
	}

	@Override
	public void close() throws IOException {

		open = false;
	}

	@Override
	public Iterator<T> iterator() {
		if (!open) {
			throw new IllegalStateException("DirectoryStream is closed already.");
		}
		iterator = new Iterator<T>() {
			private T next = null;
			private IteratorState ist = IteratorState.UNKNOWN;

			@Override
			public boolean hasNext() {
				if (ist == IteratorState.UNKNOWN) {
					// Example: with entries a, b and c and a filter rejecting b, the first
					// hasNext() caches a. After next() returns a the state resets, and the
					// following hasNext() skips b and caches c.
					next = getNextElement();
					if (next == null) {
						ist = IteratorState.NONE;
					} else {
						ist = IteratorState.MORE;
					}
				}
				if (ist == IteratorState.MORE)
					return true;
				return false;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				T nexted = next;
				resetNext();
				return nexted;
			}

			private void resetNext() {
				next = null;
				ist = IteratorState.UNKNOWN;
			}
		};

		return iterator;
	}

	@SuppressWarnings("unchecked")
	private T getNextElement() {
		T retVal = null;
		// Once the stream is closed the loop is not entered and null ends iteration, though an
		// element already cached by hasNext() is still returned.
		while (isOpen()) {
			try {
				if (!fdInfoIterator.hasNext()) {
					return null;
				}
				String fileName = fdInfoIterator.next().getFileName();
				Path nextPath = smb2Path.resolve(fileName);
				if ((filter != null) && (!filter.accept(nextPath))) {
					continue;
				}
				retVal = (T) nextPath;
				break;
			} catch (IOException e) {
				throw new DirectoryIteratorException(e);
			}
		}
		return retVal;
	}

	enum IteratorState {
		MORE, NONE, UNKNOWN
	}
}
