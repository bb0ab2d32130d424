/*
 * Wraps a LinkedHashMap kept in access order, with every method synchronized on the cache. get
 * counts as a use, and each put can drop the least recently used entry.
 */
package com.elrador.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A thread-safe cache that keeps the most recently used entries, up to a maximum count.
 */
public class LRUCache<K, V> {
    private final LinkedHashMap<K, V> map;

    public LRUCache(final int maxEntries) {
        // The third argument, true, orders entries by access rather than insertion.
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // With maxEntries 2: put a, put b, get a, put c gives size 3, so the eldest, b,
                // goes.
                return size() > maxEntries;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    public synchronized void clear() {
        map.clear();
    }

    public synchronized void invalidate(K key) {
        map.remove(key);
    }

    /**
     * Removes every entry whose key starts with the prefix.
     *
     * @return the values removed
     */
    public synchronized Collection<V> invalidatePartial(String prefix) {
        List<V> removed = new ArrayList<V>();
        for (Iterator<Map.Entry<K, V>> it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry<K, V> entry = it.next();
            // Keys that are not strings match on their toString, and an empty prefix removes
            // everything; removing through the iterator avoids ConcurrentModificationException.
            if (String.valueOf(entry.getKey()).startsWith(prefix)) {
                removed.add(entry.getValue());
                it.remove();
            }
        }
        return removed;
    }
}
