package com.jalnotor.tta.server.server;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class is used to keep a bounded history of objects.
 */

public class History {

    private static final String BAD_SIZE_EXCEPTION = "History:size <= 0";
    private static final String EMPTY_EXCEPTION = "History is empty";

    /**
     * Use this when looking for the last added transaction to the History
     */
    public static interface Compare {
        public boolean compare(Object obj);
    }

    protected Object[] history;
    protected int size;
    protected int nextInsertion;
    protected boolean isFull;

    /**
     * 
     * Construct a History of the specified size.
     * @param pSize The size of the History.
     */
    public History(int pSize) {
        // A size of 0 would make the ring buffer unusable, so it is rejected here.
        if (pSize <= 0)
            throw new IllegalArgumentException(BAD_SIZE_EXCEPTION);
        history = new Object[pSize];
        size = pSize;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(getClass().getName());
        if (isEmpty()) {
            buf.append(" is empty.\n");
        } else {
            buf.append(" contains ");
            buf.append(size());
            buf.append(" items.\n");
            for (Iterator it = iterator(); it.hasNext();) {
                Object obj = it.next();
                buf.append(obj.toString());
                buf.append('\n');
            }
        }
        return buf.toString();
    }

    /**
     * Add a object to the History.
     * @param obj The object to add to the History.
     */
    public void add(Object obj) {
        // Wraps to slot 0 when the end is reached; from then on the buffer counts as full and each
        // add overwrites the oldest entry.
        if (nextInsertion == size) {
            history[0] = obj;
            nextInsertion = 1;
            isFull = true;
        } else {
            history[nextInsertion++] = obj;
        }
    }

    /**
     * Get the last added object in the History.
     * @return The last added object in the History.
     */
    public Object getMostRecent() {
        if (nextInsertion == 0)
            throw new NoSuchElementException(EMPTY_EXCEPTION);
        return history[nextInsertion - 1];
    }

    /**
     * Get the older object in the History.
     * @return The older object in the History.
     */
    public Object getOlder() {
        if (nextInsertion == 0)
            throw new NoSuchElementException(EMPTY_EXCEPTION);
        else if ((nextInsertion == size) || (!isFull))
            // oldest element is at beginning of the history
            return history[0];
        // Once wrapped, the oldest entry sits at the next insertion slot, e.g. size 4 and
        // nextInsertion 2 gives history[2].
        return history[nextInsertion];
    }

    /**
     * Keep the older object in the History and move to the next object.
     * @return The older object in the History.
     */
    public Object keepOlder() {
        // Returns null until the buffer has wrapped. After that it returns the oldest entry and
        // advances past it, so that entry becomes the most recent without being copied.
        if (!isFull)
            return null;
        if (nextInsertion == size) {
            nextInsertion = 1;
            return history[0];
        } else
            return history[nextInsertion++];
    }

    /**
     * Clears the history
     */
    public void clear() {
        nextInsertion = 0;
        isFull = false;
        for (int i = 0; i < size; i++)
            history[i] = null;
    }

    /**
     * Find the object in the History matching the call-back criteria defined in Compare
     * @param compare The call-back criteria.
     * @return An object matching the call-back criteria.
     */
    public Object findMostRecent(Compare compare) {
        // Searches from newest to oldest: first down from the last insertion, then, if wrapped,
        // the tail from the end backward.
        for (int i = nextInsertion - 1; i >= 0; i--)
            if (compare.compare(history[i]))
                return history[i];
        if (isFull)
            for (int i = size - 1; i >= nextInsertion; i--)
                if (compare.compare(history[i]))
                    return history[i];
        return null;
    }

    /**
     * Creates an iterator whose next() moves back in time in the history
     * of an object.
     *
     */
    private class MyIterator implements Iterator {
        private int current;
        private boolean hasNext;

        public MyIterator() {
            current = nextInsertion - 1;
            hasNext = !isEmpty();
        }

        /**
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public final boolean hasNext() {
            return hasNext;
        }

        /**
         * @see java.util.Iterator#next()
         */
        @Override
        public final Object next() throws NoSuchElementException {
            if (!hasNext)
                throw new NoSuchElementException();
            Object obj = history[current];
            if (current == 0)
                if (isFull) {
                    // Wrapping to the end continues only if the tail holds older entries, which is
                    // not the case when nextInsertion equals size.
                    hasNext = (nextInsertion != size);
                    current = size - 1;
                } else
                    hasNext = false;
            else {
                // Stops after returning the slot at nextInsertion, the oldest entry of a full
                // buffer.
                hasNext = (current != nextInsertion);
                current--;
            }
            return obj;
        }

        /**
         * unsupported operation
         */
        @Override
        public final void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * @return Iterator
     */
    public final Iterator iterator() {
        return new MyIterator();
    }

    public final int size() {
        if (isFull)
            return size;
        return nextInsertion;
    }

    /**
     * @return <b>true </b> if this History is empty.
     */
    public final boolean isEmpty() {
        return (nextInsertion == 0);
    }

    public final boolean isFull() {
        return isFull;
    }

}
