/*
 * Describes a clipboard format by a fixed id and name only: the current format always equals that
 * id, setCurrentFormat is ignored, and parseData and toClipboardBytes return null, so no data is
 * converted.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public final class GenericFormat extends ClipboardFormat {
	private int id;
	private String name;
	public GenericFormat(int id, String name) {
		this.id = id;
		this.name = name;
	}
	@Override
	public final int getFormatId() {
		return id;
	}
	@Override
	public final int getCurrentFormat() {
		return id;
	}
	@Override
	public final void setCurrentFormat(int format) {
	}
	@Override
	public final String getFormatName() {
		return name;
	}
	@Override
	public final ClipboardContent parseData(DataView view, int length) {
		return null;
	}
	@Override
	public final byte[] toClipboardBytes(String text) throws IOException {
		return null;
	}
}
