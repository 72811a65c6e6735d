/*
 * Builds a new int-keyed map of tracer text on each getMap call: key 0 holds the name, and key
 * 10001 holds a resource-table prefix.
 */
package com.zalnoren.util.impl.resprovider;

import com.zalnoren.util.hash.HashIntObjNS;

public class TracerMap {

  public TracerMap() {
  }

  public static HashIntObjNS getMap() {
    HashIntObjNS map = new HashIntObjNS(2);
    map.put(0, "ResProvider");
    map.put(10001, "The current resource table is: ");
    return map;
  }

  public static HashIntObjNS getStarts() {
    // Callers get null here, not an empty map.
    return null;
  }
}
