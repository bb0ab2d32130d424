package com.elrador.filesystem;

/**
 * RemoteDataChunk is a chunk that is not existing in the local file but will
 * need to be fetched from remote in order to be satisfy a chunk read request.
 */
public class RemoteDataChunk extends DataChunk {
    /**
     * Constructor
     *
     * @param virtualPosition position of chunk in virtual file
     * @param size size of chunk
     */
    public RemoteDataChunk(long virtualPosition, long size) {
        // realPosition keeps its default 0 because these bytes have no local copy, so
        // getRealPosition carries no meaning here.
        this.virtualPosition  = virtualPosition;
        this.size = size;
    }

    @Override
    public String toString() {
        return "RemoteChunk{ start: "
            + this.virtualPosition
            + ", size: "
            + this.size + " }";
    }
}
