package com.privitra;

/**
* Singleton holding the region rectangles and tile blocks that are reused
* across frames instead of being reallocated each time.
*/
public final class SharedTables {
    /**
    * This final method getInstance is  Gets the instance.
    *
    * @return SharedTables 
    */
    public static SharedTables getInstance() {
        return instance;
    }

    public RegionRect[] entries;

    public BlockHeader[] blocks;

    /**
     * entryCount and blockCount give how many leading elements are valid for the current frame.
     * The arrays may be longer.
     */
    public int entryCount;

    public int blockCount;

    /**
     * Created once when the class loads, and shared by every FrameReader.
     */
    private static SharedTables instance = new SharedTables();

    /** Prevents external instantiation. */
    private SharedTables() {
    }
}
