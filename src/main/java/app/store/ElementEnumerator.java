/*
 * Walks a PersistentList by index and returns each stored value string through elementAt. The size
 * is fixed when the enumerator is built, so entries added later are not visited.
 */
package app.store;

import java.util.Enumeration;

public class ElementEnumerator implements Enumeration {
    private final PersistentList list;
    private int index;
    private final int size;

    ElementEnumerator(PersistentList persistentList) {
        index = 0;
        list = persistentList;
        size = persistentList.size();
    }

    @Override
    public final boolean hasMoreElements() {
        return index < size;
    }

    @Override
    public Object nextElement() {
        return list.elementAt(index++);
    }
}
