/*
 * Describes a redirected printer device of type 4 named PRN2 and serializes its announce data. The
 * data holds the flags, eight skipped bytes, the byte sizes of the driver and printer names, a
 * zero size, and then both names as null-terminated UTF-16 strings.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public final class PrinterDeviceInfo extends Device
{
    public int flags = 0;
    String driverName;
    String printerName;
    public boolean isXps;

    public PrinterDeviceInfo(String driverName,String printerName, boolean isXps)
    {
        super();
        deviceType = 4; // RDPDR_DTYP_PRINT
        dosName = "PRN2";
        this.driverName = driverName;
        this.printerName = printerName;
        this.isXps = false;
        if(isXps){
            flags |= 0x2;// RDPPRINTER_ANNOUNCE_FLAG_XPSFORMAT
        }
    }

    @Override
    public final byte[] getDeviceData()
    {
        DataView view = new DataView(getDeviceDataLength());
        view.setLittleEndian32(flags);
        view.skipPosition(8);
        // (length+1)<<1 counts the terminator at two bytes per char, so a 5-char name gives 12.
        view.setLittleEndian32((driverName.length()+1)<<1);
        view.setLittleEndian32((printerName.length()+1)<<1);
        view.setLittleEndian32(0);
        view.setUnicodeString(driverName + "\0");
        view.setUnicodeString(printerName + "\0");
        return view.getData();
    }

    @Override
    public final int getDeviceDataLength()
    {
        // Six 4-byte fields plus both terminated names, which must equal what getDeviceData
        // writes.
        return 6*4+((driverName.length()+1)<<1)+((printerName.length()+1)<<1);
    }

}
