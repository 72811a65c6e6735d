package com.zalnoren.util.impl.resprovider;

/**
 * A growable list of ints, used like a <code>Vector</code> of indices and id ranges.
 */
class IntVector {

    /**
     * The stored ints; only the first {@link #count} are in use.
     */
    private int[] data;

    /**
     * Number of ints in use.
     */
    private int count;

    /**
     * Constructs an empty list.
     *
     * @param initialCapacity the initial capacity, 0 or more
     */
    IntVector(int initialCapacity) {
        data = new int[initialCapacity];
        count = 0;
    }

    /**
     * @return the current capacity
     */
    public int capacity() {
        return data.length;
    }

    /**
     * Appends an int, doubling the capacity when it is full.
     *
     * @param value the int to add
     */
    public void addElement(int value) {
        if (count == data.length) {
            int[] newData = new int[data.length * 2 + 1];
            System.arraycopy(data, 0, newData, 0, count);
            data = newData;
        }
        data[count++] = value;
    }

    /**
     * @return the number of ints in the list
     */
    public int size() {
        return count;
    }

    /**
     * @param index the position
     * @return the int at the position
     */
    public int elementAt(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + count);
        }
        return data[index];
    }

    /**
     * Removes the int at the position; the ones after it move one place down.
     *
     * @param index the position
     */
    public void removeElementAt(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + count);
        }
        System.arraycopy(data, index + 1, data, index, count - index - 1);
        count--;
    }

    /**
     * Copies the ints into the given array.
     *
     * @param anArray the array, at least {@link #size()} long
     */
    public void copyInto(int[] anArray) {
        System.arraycopy(data, 0, anArray, 0, count);
    }
}
