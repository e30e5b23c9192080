/*
 * Base of the read-only array-backed lists: AbstractList refuses every change, and subclasses
 * expose their backing array and its bounds.
 */
package app.util;

import java.util.AbstractList;

public abstract class ImmutableListBase extends AbstractList<Object> {

    public abstract Object[] internalArray();

    public abstract int internalArrayStart();

    public abstract int internalArrayEnd();

    public abstract boolean isPartialView();

    /** Copies the elements into dst from index 0 and returns how many were copied. */
    public abstract int copyIntoArray(Object[] dst);
}
