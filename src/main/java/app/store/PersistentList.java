/*
 * Mirrors a list of strings on disk: a directory holds one file per element, named by a decimal id
 * and holding the element's toString() text or the literal "null". The constructor creates the
 * directory or reloads its files in id order, so list order survives a restart. lastId tracks the
 * highest id so that new files get unused names. Each override that changes elements deletes,
 * writes or renames backing files and updates the private Entry records, while the read overrides
 * return Entry.value, so callers see strings rather than entries.
 */
package app.store;

import app.defect.AppLogger;
import app.defect.Subsystem;
import acorn.core.SessionUtils;
import files.FileOutputOpener;
import files.FileStreamOpener;
import files.FirmwareFile;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class PersistentList extends Vector implements ObjectVector {
    private final FirmwareFile directory;
    /**
     * Highest id loaded or handed out. New files take ++lastId and nothing lowers it, so removals
     * leave gaps instead of reused names.
     */
    private int lastId;

    public PersistentList(String s) {
        super(32);
        lastId = 0;
        directory = new FirmwareFile(SessionUtils.getFile(s));
        if(!directory.exists())
            directory.create();
        else
            loadEntries();
    }

    /**
     * Reads the whole file into a buffer sized by its length and decodes it with the platform
     * default charset. The text "null" becomes a null value, which undoes what writeValue stores
     * for null.
     */
    private final String readValue(FirmwareFile file) {
        FileStreamOpener opener = new FileStreamOpener(file);
        String value = null;
        byte bytes[] = new byte[(int)file.length()];
        InputStream inputstream = null;
        try
        {
            inputstream = opener.open();
            inputstream.read(bytes);
            java.lang.String text = new String(bytes);
            if(!text.equals("null"))
                value = text;
        }
        catch (IOException ioexception)
        {
            // an unreadable file is logged and leaves the value null
            AppLogger.error(Subsystem.MAIN, PersistentList.class, (new StringBuilder()).append("instantiate: ").append(ioexception.toString()).toString());
        }
        finally
        {
            try
            {
                if(inputstream != null)
                    inputstream.close();
            }
            catch (IOException ioexception)
            {
                AppLogger.error(Subsystem.MAIN, PersistentList.class, (new StringBuilder()).append("instantiate: ").append(ioexception.toString()).toString());
            }
        }
        return value;
    }

    /**
     * Builds one Entry per file. Every file name must parse as an int, since Integer.parseInt
     * throws NumberFormatException otherwise and that exception escapes the constructor.
     */
    private void loadEntries()
    {
        FirmwareFile files[] = directory.listFiles();
        if(files == null)
            return;

        for(int i = 0; i < files.length; i++) {
            Entry entry = new Entry();
            entry.file = files[i];
            entry.id = Integer.parseInt(entry.file.getName());
            entry.value = readValue(files[i]);

            lastId = Math.max(lastId, entry.id);

            // binary search for the position that keeps the entries sorted by id
            int high = size();
            int mid = high / 2;
            int low = 0;
            // For loaded ids 2, 5, 9 and a new id 7: low 0, high 3, mid 1. Since 7 > 5, low
            // becomes 2 and mid 2. Since 7 <= 9, high becomes 2 and the loop ends, so the entry is
            // inserted at index 2.
            while(high != low)
            {
                // super.elementAt yields the raw Entry; the overridden elementAt would return only
                // its value string.
                Entry current = (Entry)super.elementAt(mid);
                if(entry.id > current.id)
                    low = mid + 1;
                else
                    high = mid;

                mid = (high - low) / 2 + low;
            }

            super.insertElementAt(entry, mid);
        }


    }

    /**
     * Writes s with the platform default charset, or the text "null" for null so readValue maps it
     * back. A write failure is only logged, and callers still update the in-memory list.
     */
    private final void writeValue(FirmwareFile file, String s) {
        FileOutputOpener opener = new FileOutputOpener(file);
        java.io.OutputStream outputstream = null;
        try
        {
            outputstream = opener.openStream();
            if(s != null)
                outputstream.write(s.getBytes());
            else
                outputstream.write("null".getBytes());
        }
        catch (IOException ioexception)
        {
            AppLogger.error(Subsystem.MAIN, PersistentList.class, (new StringBuilder()).append("changes not persisted, unable to write to backing file: ").append(file.getPath()).toString());
        }
        if(outputstream != null)
            try
            {
                outputstream.close();
            }
            catch (IOException ioexception1)
            {
                AppLogger.error(Subsystem.MAIN, PersistentList.class, (new StringBuilder()).append("persist: ").append(ioexception1.toString()).toString());
            }
    }

    /**
     * Appends under the next id, which keeps ids increasing with position. obj is stored as
     * obj.toString(), so a null obj throws NullPointerException and elementAt later hands back a
     * String, not obj itself.
     */
    @Override
    public final void addElement(Object obj) {
        Entry entry = new Entry();
        entry.id = ++lastId;
        entry.file = new FirmwareFile(directory.getPath(), Integer.toString(lastId));
        entry.value = obj.toString();
        writeValue(entry.file, entry.value);
        super.addElement(entry);
    }

    @Override
    public final int capacity() {
        return super.capacity();
    }

    /**
     * Compares obj.toString() with each stored value, so entries holding null never match. A null
     * obj throws NullPointerException unless the list is empty.
     */
    @Override
    public final boolean contains(Object obj) {
        Enumeration enumeration = super.elements();
        Entry entry;
        do
        {
            if(!enumeration.hasMoreElements())
                return false;

            entry = (Entry)enumeration.nextElement();
        } while(!obj.toString().equals(entry.value));

        return true;
    }

    /**
     * Copies the stored value strings rather than Entry objects; slots of a longer array past
     * size() stay untouched.
     */
    @Override
    public final void copyInto(Object array[]) {
        if(array == null)
            throw new NullPointerException();
        if(super.size() > array.length)
            throw new IndexOutOfBoundsException();
        for(int i = 0; i < super.size(); i++)
            array[i] = ((Entry)super.elementAt(i)).value;

    }

    /**
     * removeAllElements deletes each entry's file and clears memory before
     * SessionUtils.deleteRecursively removes the directory.
     */
    @Override
    public void destroy()
    {
        removeAllElements();
        SessionUtils.deleteRecursively(directory);
    }

    @Override
    public final Object elementAt(int index) {
        if(index >= super.size()) {
            throw new IndexOutOfBoundsException();
        } else {
            Entry entry = (Entry)super.elementAt(index);
            return entry.value;
        }
    }

    @Override
    public final Enumeration elements() {
        return new ElementEnumerator(this);
    }

    @Override
    public final void ensureCapacity(int minCapacity) {
        super.ensureCapacity(minCapacity);
    }

    @Override
    public final Object firstElement() {
        Entry entry = (Entry)super.firstElement();
        return entry.value;
    }

    /**
     * The empty case returns early because indexOf(obj, 0) throws when the start index is not
     * below size().
     */
    @Override
    public final int indexOf(Object obj) {
        if(super.size() == 0)
            return -1;
        return indexOf(obj, 0);
    }

    @Override
    public final void insertElementAt(Object obj, int index)
    {
        if(index < 0 || index > super.size())
            throw new IndexOutOfBoundsException();

        if(index == super.size())
        {
            addElement(obj);
            return;
        }

        // shift entries from index onwards to the next file name, with an extra filename at the end
        int lastid = lastId+ 1;
        lastId = lastid;
        FirmwareFile lastfileentry = new FirmwareFile(directory.getPath(), Integer.toString(lastId));
        // Renaming runs from the highest entry downward so each target name is already free. For
        // example, with ids 1, 2, 3, lastId 3 and index 1: entry 3 moves to file 4, entry 2 moves
        // to file 3, lastid ends at 2, and the new value is written to file 2.
        for(int i = super.size() - 1; i >= index; i--)
        {
            Entry entry = (Entry)super.elementAt(i);
            int previousId = entry.id;
            FirmwareFile file = entry.file;
            file.renameTo(lastfileentry);
            entry.file = lastfileentry;
            entry.id = lastid;
            lastfileentry = file;
            lastid = previousId;
        }

        // the file name freed at index takes the new entry
        Entry entry = new Entry();
        entry.id = lastid;
        entry.value = obj.toString();
        entry.file = lastfileentry;
        writeValue(entry.file, entry.value);
        super.insertElementAt(entry, index);
    }

    @Override
    public final boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public final Object lastElement() {
        Entry entry = (Entry)super.lastElement();
        return entry.value;
    }

    /**
     * On an empty list this passes -1; the overload then skips its loop and returns -1 instead of
     * throwing.
     */
    @Override
    public final int lastIndexOf(Object obj) {
        return lastIndexOf(obj, super.size() - 1);
    }

    /**
     * Deletes each entry's file before clearing memory. lastId is not reset, so later ids keep
     * climbing.
     */
    @Override
    public final void removeAllElements() {
        Enumeration enumeration = super.elements();
        do
        {
            if(!enumeration.hasMoreElements())
                break;

            Entry entry = (Entry)enumeration.nextElement();
            entry.file.delete();
        } while(true);
        super.removeAllElements();
    }

    /**
     * Only the first entry whose value equals obj.toString() is removed, together with its file;
     * the remaining ids are not renumbered.
     */
    @Override
    public final boolean removeElement(Object obj) {
        for(int i = 0; i < super.size(); i++)
        {
            Entry entry = (Entry)super.elementAt(i);
            if(obj.toString().equals(entry.value))
            {
                entry.file.delete();
                entry.value = null;
                super.removeElementAt(i);
                return true;
            }
        }

        return false;
    }

    /**
     * The removed id leaves a gap, which does no harm because loadEntries orders files by id
     * without needing contiguous ids.
     */
    @Override
    public final void removeElementAt(int index) {
        if(index >= super.size())
            throw new IndexOutOfBoundsException();

        Entry entry = (Entry)super.elementAt(index);
        entry.file.delete();
        entry.value = null;
        super.removeElementAt(index);
    }

    /**
     * The entry keeps its id, file name and position. The old file is deleted and writeValue
     * writes the new text under the same name.
     */
    @Override
    public final void setElementAt(Object obj, int index) {
        if(index >= super.size()) {
            throw new IndexOutOfBoundsException();
        } else {
            Entry entry = (Entry)super.elementAt(index);
            entry.file.delete();
            entry.value = obj.toString();
            writeValue(entry.file, entry.value);
            return;
        }
    }

    /**
     * Shrinking deletes the files from newSize on before Vector drops those entries. Growing lets
     * Vector.setSize pad with nulls, which the loop replaces with fresh-id entries whose files
     * hold "null", so they reload as null values.
     */
    @Override
    public final void setSize(int newSize) {
        if(newSize < 0)
            throw new ArrayIndexOutOfBoundsException();

        int oldSize = super.size();
        if(newSize < super.size())
        {
            for(int i = newSize; i < super.size(); i++) {
                Entry entry = (Entry)super.elementAt(i);
                entry.file.delete();
            }

        }
        super.setSize(newSize);
        if(newSize > oldSize)
        {
            for(int i = oldSize; i < newSize; i++)
            {
                Entry entry = new Entry();
                entry.id = ++lastId;
                entry.file = new FirmwareFile(directory.getPath(), Integer.toString(lastId));
                entry.value = null;
                writeValue(entry.file, entry.value);
                super.setElementAt(entry, i);
            }

        }
    }

    @Override
    public final int size() {
        return super.size();
    }

    @Override
    public final void trimToSize() {
        super.trimToSize();
    }

    /**
     * Throws when index is not below size(), even for an empty list, and a negative index fails
     * inside Vector.elementAt.
     */
    @Override
    public final int indexOf(Object obj, int index) {
        if(index >= super.size())
            throw new IndexOutOfBoundsException();
        for(int i = index; i < super.size(); i++) {
            Entry entry = (Entry)super.elementAt(i);
            if(obj.toString().equals(entry.value))
                return i;
        }

        return -1;
    }

    /**
     * Scans from index down to 0; a negative index skips the loop and returns -1.
     */
    @Override
    public final int lastIndexOf(Object obj, int index) {
        if(index >= super.size())
            throw new IndexOutOfBoundsException();

        for(int i = index; i >= 0; i--) {
            Entry entry = (Entry)super.elementAt(i);
            if(obj.toString().equals(entry.value))
                return i;
        }

        return -1;
    }

/**
 * Record for one element: id is its file name as a number, file is the backing file, and value is
 * the stored string or null.
 */
private class Entry
{
    int id;
    FirmwareFile file;
    String value;

    private Entry() {}
}
}
