/*
 * Fixed integer constants: three mode values, two state values and seven arrays of attribute
 * identifiers.
 */
package app.resources3;

public abstract class StyleableIds
{
   /**
    * The mode values run 0 to 2, and the state values below reuse 0 and 1, so a bare int cannot
    * show which group it came from.
    */
   public final static int modeOff = 0;
   public final static int modeOn = 1;
   public final static int modeAuto = 2;
   public final static int stateOff = 0;
   public final static int stateOn = 1;
   /**
    * Final fixes only each array reference, so a caller can still overwrite elements; some values
    * repeat across arrays, such as 16842755 in both border and fill.
    */
   public final static int[] themeAttrs = new int[]{ 16843173, 16843551, 16844359, 2130968626, 2130969228 };
   public final static int[] layoutAttrs = new int[]{ 2130969106, 2130969107, 2130969108, 2130969109, 2130969110,
                                                      2130969111, 2130969112, 2130969113 };
   public final static int[] viewAttrs = new int[]{ 16844082, 16844083, 16844095, 16844143, 16844144, 2130969104,
                                                    2130969114, 2130969115, 2130969116, 2130969889 };
   public final static int[] borderAttrs = new int[]{ 16842755, 16842960, 16842961 };
   public final static int[] fillAttrs = new int[]{ 16842755, 16842961 };
   public final static int[] textAttrs = new int[]{ 16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
                                                    16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
   public final static int[] cornerAttrs = new int[]{ 16843173, 16844052 };
}
