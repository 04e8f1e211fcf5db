/*
 * Stands for a clipboard format known only by the id and name given to it. It reports that id as
 * both format id and local id and ignores setLocalId. It returns null from parseData and
 * encodeData, so it converts no data in either direction.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public final class FallbackConverter extends ClipboardData {
    private int formatId;
    private String formatName;

    public FallbackConverter(int id, String name) {
        this.formatId = id;
        this.formatName = name;
    }

    @Override
    public int getFormatId() {
        return formatId;
    }

    @Override
    public int getLocalId() {
        return formatId;
    }

    @Override
    public void setLocalId(int value) {
    }

    @Override
    public String getFormatName() {
        return formatName;
    }

    @Override
    public ClipboardEntry parseData(DataView data, int len) {
        return null;
    }

    @Override
    public byte[] encodeData(String src) throws IOException {
        return null;
    }
}
