/*
 * An immutable list view over an Object array, exposing the backing array and the bounds 0 to
 * length to ImmutableListBase. The constructor stores the given array as is, so the list shares
 * that array with the caller. Only the first length slots count as elements.
 */
package app.util;

import support.ParcelWriter;

import java.util.Objects;

public final class ImmutableObjectList extends ImmutableListBase {
  public static final ImmutableObjectList EMPTY = new ImmutableObjectList(new Object[] {}, 0);
  public final transient Object[] elements;
  public final transient int length;

  /**
   * length may be smaller than elements.length. Any slots at or beyond length are never read by
   * get, size or copyIntoArray.
   */
  public ImmutableObjectList(Object[] elements, int length) {
    this.elements = elements;
    this.length = length;
  }

  @Override
  public Object[] internalArray() {
    return this.elements;
  }

  @Override
  public int internalArrayStart() {
    return 0;
  }

  @Override
  public int internalArrayEnd() {
    return this.length;
  }

  @Override
  public boolean isPartialView() {
    return false;
  }

  @Override
  public int copyIntoArray(Object[] dst) {
    System.arraycopy(this.elements, 0, dst, 0, this.length);
    return this.length;
  }

  @Override
  public Object get(int index) {
    // The index is checked against length, not the array size. A null slot inside range makes
    // requireNonNull throw NullPointerException instead of returning null.
    ParcelWriter.checkElementIndex(index, this.length);
    Object element = this.elements[index];
    Objects.requireNonNull(element);
    return element;
  }

  @Override
  public int size() {
    return this.length;
  }
}
