/*
 * Declares an untyped Object list with the java.util.Vector element API: adding, inserting,
 * setting and removing by value or index, forward and backward search, enumeration, copying into
 * an array, and size and capacity control. destroy is the one member with no Vector counterpart.
 */
package app.store;

import java.util.Enumeration;

public interface ObjectVector {
    void addElement(Object obj);

    int capacity();

    boolean contains(Object obj);

    void copyInto(Object[] objArr);

    void destroy();

    Object firstElement();

    Object elementAt(int index);

    Enumeration elements();

    void ensureCapacity(int minCapacity);

    int indexOf(Object obj);

    int indexOf(Object obj, int index);

    void insertElementAt(Object obj, int index);

    boolean isEmpty();

    /**
     * The start index comes after the object, matching the Vector signature; the search runs
     * backward from it.
     */
    int lastIndexOf(Object obj, int index);

    Object lastElement();

    int lastIndexOf(Object obj);

    boolean removeElement(Object obj);

    void removeAllElements();

    void removeElementAt(int index);

    void setElementAt(Object obj, int index);

    void setSize(int size);

    int size();

    void trimToSize();
}
