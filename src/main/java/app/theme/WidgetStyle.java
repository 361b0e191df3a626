package app.theme;

/**
 * Encapsulates the style of a screen widget.
 */
public class WidgetStyle {
  private String[] topColors; // The top colour.
  private String[] bottomColors; // The bottom colour.
  private String[] strokeColors; // The stroke colour.
  private String textColor; // The text colour.
  private String fontName; // the font.
  private String textWeight; // The text weight (normal, bold, heavy).
  private int textScale; // The text scale factor.
  private int textTransform; //  The text transform (normal, upper, lower case).

  public final int screenId;

  /**
   * Constructs a new widget style and initializes it to default values.
   *
   * @param id The id of the screen associated with this style.
   */
  WidgetStyle(int id) {
    this.screenId = id;
    topColors = new String[3];
    bottomColors = new String[3];
    strokeColors = new String[3];
  }

  /**
   * @return The hexadecimal colour value of the bottom colour.
   */
  public String getBottomColor(int state) {
    return bottomColors[state];
  }

  /**
   * @return The hexadecimal colour value of the stroke colour.
   */
  public String getStrokeColor(int state) {
    return strokeColors[state];
  }

  /**
   * @return The hexadecimal colour value of the top colour.
   */
  public String getTopColor(int state) {
    return topColors[state];
  }

  /**
   * @return The hexadecimal colour value of the text colour.
   */
  public final String getTextColor() {
    return textColor;
  }

  /**
   * @return The name of the text font.
   */
  public final String getFontName() {
    return fontName;
  }

  /**
   * @return The weight of the text as a string (normal, bold, heavy).
   */
  public final String getTextWeight() {
    return textWeight;
  }

  /**
   * Sets the bottom colour.
   *
   * @param value The hexadecimal colour value of the colour.
   */
  final void setBottomColor(int state, String value) {
    bottomColors[state] = value;
  }

  /**
   * Sets the stroke colour.
   *
   * @param value The hexadecimal colour value of the colour.
   */
  final void setStrokeColor(int state, String value) {
    strokeColors[state] = value;
  }

  /**
   * Sets the top colour.
   *
   * @param value The hexadecimal colour value of the colour.
   */
  final void setTopColor(int state, String value) {
    topColors[state] = value;
  }

  /**
   * Sets the text colour.
   *
   * @param value The hexadecimal colour value of the colour.
   */
  final void setTextColor(String value) {
    textColor = value;
  }

  /**
   * Sets the text font.
   *
   * @param value The name of the font.
   */
  final void setFontName(String value) {
    fontName = value;
  }

  /**
   * Sets the text scaling factor.
   *
   * @param value The scale factor.
   */
  final void setTextScale(int value) {
    textScale = value;
  }

  /**
   * Set the text transform (normal, upper, lower).
   *
   * @param  val The transform, as a string, i.e. toupper, tolower or any other value for normal case.
   */
  final void setTextTransform(String val) {
    if (val.equals("toupper")) {
      textTransform = 1;
    } else if (val.equals("tolower")) {
      textTransform = 2;
    } else {
      textTransform = 0;
    }
  }

  /**
   * Set the text weight to be used for the text.
   *
   * @param value The text weight as a string.
   */
  final void setTextWeight(String value) {
    textWeight = value;
  }
}
