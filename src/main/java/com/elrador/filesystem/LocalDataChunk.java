package com.elrador.filesystem;

public class LocalDataChunk extends DataChunk {
    /**
     * Constructor
     *
     * @param realPosition  position of chunk in real file
     * @param virtualPosition position of chunk in virtual file
     * @param size size of chunk
     */
    public LocalDataChunk(long realPosition, long virtualPosition, long size) {
        // Maps size virtual bytes starting at virtualPosition to local bytes starting at
        // realPosition. None of the values are checked.
        this.realPosition = realPosition;
        this.virtualPosition  = virtualPosition;
        this.size = size;
    }

    @Override
    public String toString() {
        return "LocalChunk{ virt: " + this.virtualPosition +
            ", real: " + this.realPosition +
            ", size: " + this.size + " }";
    }
}
