package com.privitra;

/**
 * Holds a single entry with an integer type, three text values and inline byte content.
 */
public final class Record {

    /** Integer identifier of the entry. */
    public int type;

    /** Name of the entry. */
    public String name;

    /** Path of the entry. */
    public String path;

    /** Hash text of the entry. */
    public String hash;

    /** Raw inline data. */
    public byte[] payload;
}
