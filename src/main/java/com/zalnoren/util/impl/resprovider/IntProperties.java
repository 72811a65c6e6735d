/*
 * Reads a properties stream into an int-keyed hashtable: put stores each value in table under its
 * key parsed as an int, and loadFile returns that table.
 */
package com.zalnoren.util.impl.resprovider;

import com.zalnoren.util.hash.HashIntObjNS;

import java.io.IOException;
import java.io.InputStream;

/**
 * A specific <code>UTFProperties</code> implementation to use with int hashtable to 
 * increase performance.
 * 
 */
class IntProperties extends UTFProperties {
    private HashIntObjNS table;
	
    private IntProperties() {
        super(1);
        table = new HashIntObjNS(32);
    }

    public synchronized Object put(Object key, Object value)
    {
        // A key that is not a decimal int makes parseInt throw NumberFormatException.
        table.put(Integer.parseInt((String)key),  value);
        return null;
    }

    public static HashIntObjNS loadFile(InputStream in) throws IOException
    {
        IntProperties h = new IntProperties();
        h.load(in);
        // Empty gives null, so DigitBundle._load registers nothing.
        return h.table.size() == 0 ? null : h.table;
    }
}
