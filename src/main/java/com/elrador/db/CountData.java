package com.elrador.db;

import net.sf.persist.annotations.NoTable;

/**
 * The result of a "select count(*) as COUNT" query.
 */
@NoTable
public class CountData {
    /**
     * Holds the COUNT column; stays 0 until the persistence layer sets it.
     */
    private long count;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
