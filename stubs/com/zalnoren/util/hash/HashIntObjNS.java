package com.zalnoren.util.hash;

import java.util.Hashtable;

/**
 * Stand-in for the maker's int-keyed hash table, which can't be had here; a Hashtable keeps the
 * entries.
 */
public class HashIntObjNS {

    private Hashtable table;

    public HashIntObjNS(int capacity) {
        table = new Hashtable(capacity);
    }

    public Object put(int key, Object value) {
        return table.put(Integer.valueOf(key), value);
    }

    /**
     * @return the value of the key, or null when there is none
     */
    public Object get(int key) {
        return table.get(Integer.valueOf(key));
    }

    public int size() {
        return table.size();
    }
}
