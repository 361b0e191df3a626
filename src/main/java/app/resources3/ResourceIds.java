/*
 * Holds three fixed integer identifiers as constants, with no behaviour of its own.
 */
package app.resources3;

public abstract class ResourceIds
{
   public final static int layoutId = 2131296588;
   public final static int stringId = 2131296864;
   public final static int colorId = 2131296979;
}
