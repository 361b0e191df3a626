package app.messages;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Walks a Vector by index without copying it, so elements added before the walk reaches them are
 * still returned.
 */
public class VectorEnumeration implements Enumeration
   {
   VectorEnumeration(Vector elements)
      {
      this.elements = elements;
      }

   @Override
   public boolean hasMoreElements()
      {
      return this.next < this.elements.size();
      }

   @Override
   public Object nextElement()
      {
      // Past the end, Vector.elementAt throws ArrayIndexOutOfBoundsException rather than
      // NoSuchElementException.
      return this.elements.elementAt(this.next++);
      }

   private final Vector elements;
   private int next;
   }
