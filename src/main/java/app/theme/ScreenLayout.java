/*
 * Builds the style set for one screen, starting from the defaults in ScreenStyles and then
 * applying values from layout.json in the images directory that ResourceManager reports. In that
 * file the "screen" array is indexed by screen id. Each entry may hold a "generic" theme and a
 * named theme, which are applied in that order so the named one overrides. Before answering,
 * getStyle and getBackgroundColor check whether the manager's images directory has changed, and if
 * so they rerun loadLayout on the same styles object.
 */
package app.theme;

import app.defect.AppLogger;
import app.defect.Subsystem;

import files.FileStreamSource;
import files.FirmwareFile;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents the style elements of an individual screen.
 */
public class ScreenLayout {
  AppLogger log = new AppLogger(Subsystem.RES);
  
  // The resource manager.
  private ResourceManager resourceManager = ResourceManager.getInstance();

  // The name of the "generic" theme.
  private final String defaultTheme = "generic";

  private final int screenId; // screen id.
  private final String themeName; // theme name.

  /**
   * Directory the layout was last read from. When the manager had none at load time this stays
   * null, and no later reload happens.
   */
  private FirmwareFile imagesDir;
  private ScreenStyles styles; // the styles.

  /**
   * Loads a screen from the file at <code>imagesDir</code>. If there is no
   * resources directory at <code>imagesDir</code> or the directory does not
   * contain the layout file, then no layout is loaded and default styles
   * will be used.
   *
   * @param id The id of the screen.
   * @param name The name of the theme.
   */
  public ScreenLayout(int id, String name) {
    this.screenId = id;
    this.themeName = name;
    // Must follow the screenId assignment, because ScreenStyles reads the outer screenId for each
    // WidgetStyle it creates.
    this.styles = new ScreenStyles(); // Load the default values.
    loadLayout(); // Load the screen layout from "images/layout.json".
  }
  
  /**
   * Loads the layout file.
   */
  private void loadLayout() {
    // Recorded here so that isImagesEmpty can later compare it with the manager's current
    // directory.
    imagesDir = resourceManager.getImagesDir("images");

    // try to load layout file from the images directory
    FirmwareFile layoutFile;
    InputStream layoutFileIstream;

    if (imagesDir != null) {
      // load layout file
      layoutFile = new FirmwareFile(imagesDir.getFullPath() + "/layout.json");

      // With no layout file the styles keep the values they already hold: defaults on the first
      // load, or earlier layout values on a reload.
      if (layoutFile.exists()) {
        layoutFileIstream = new FileStreamSource(layoutFile.getPath()).open();

        byte[] fileText = new byte[(int) layoutFile.length()];

        try {
          layoutFileIstream.read(fileText);

          JsonObject layoutRoot = new JsonObject(new String(fileText));
          JsonArray screenLayouts = layoutRoot.getArray("screen");

          // The screen id doubles as the array index. A null slot leaves the styles untouched, and
          // the finally block still closes the stream on this return.
          if (screenLayouts.isNull(screenId)) {
            return;
          }

          int screenArrayIndex = screenId;

          JsonObject screenLayout;
          // Keys that the named theme also sets replace the generic values; the rest keep them.
          // With themeName "generic", the same block is applied twice.
          if (!screenLayouts.getObject(screenArrayIndex).isNull(defaultTheme)) {
            screenLayout = screenLayouts.getObject(screenArrayIndex).getObject(defaultTheme);

            // Font size is set before any applyStyle call because text-scale-factor is multiplied
            // by styles.fontSize.
            styles.fontSize = screenLayout.getInt("default_font_size");

            if (screenLayout.has("textarea_mode")) {
              applyStyle(screenLayout.getObject("textarea_mode"), styles.textAreaStyle);
            }

            if (screenLayout.has("textarea_notification")) {
              applyStyle(screenLayout.getObject("textarea_notification"), styles.notificationStyle);
            }

            if (screenLayout.has("background")) {
              applyStyle(screenLayout.getObject("background"), styles.backgroundStyle);
            }

            if (screenLayout.has("button_emergency")) {
              applyStyle(screenLayout.getObject("button_emergency"), styles.emergencyButtonStyle);
            }

            if (screenLayout.has("button_standard")) {
              applyStyle(screenLayout.getObject("button_standard"), styles.standardButtonStyle);
            }
          }

          if (!screenLayouts.getObject(screenArrayIndex).isNull(themeName)) {
            screenLayout = screenLayouts.getObject(screenArrayIndex).getObject(themeName);

            // The named theme's size replaces the generic one, but scales already computed in the
            // generic block stay based on the generic size unless the named theme sets them again.
            styles.fontSize = screenLayout.getInt("default_font_size");

            if (screenLayout.has("textarea_mode")) {
              applyStyle(screenLayout.getObject("textarea_mode"), styles.textAreaStyle);
            }

            if (screenLayout.has("textarea_notification")) {
              applyStyle(screenLayout.getObject("textarea_notification"), styles.notificationStyle);
            }

            if (screenLayout.has("background")) {
              applyStyle(screenLayout.getObject("background"), styles.backgroundStyle);
            }

            if (screenLayout.has("button_emergency")) {
              applyStyle(screenLayout.getObject("button_emergency"), styles.emergencyButtonStyle);
            }

            if (screenLayout.has("button_standard")) {
              applyStyle(screenLayout.getObject("button_standard"), styles.standardButtonStyle);
            }
          }
        } catch (IOException e) {
          // A read or decode failure stops loading part-way, and any values applied before it
          // remain in the styles.
          log.error(this, "unable to read layout file: " + layoutFile);
        } catch (JsonException e) {
          log.error(this, "unable to decode layout file: " + layoutFile);
        } finally {
          try {
            // Runs on every exit from the try, including the early return for a null screen entry.
            layoutFileIstream.close();
          } catch (IOException e) {
            log.error(this, "unable to close layout file: " + layoutFile);
          }
        }
      }
    }
  }

  /**
   * Applies values from a JSON object to a style object.
   */
  private void applyStyle(JsonObject o, WidgetStyle s) throws JsonException {
    // State index 0 is default, 1 is focused and 2 is pressed. Each key is optional, so an absent
    // key leaves the existing value.
    if (o.has("default-color-top")) {
      s.setTopColor(0, o.getString("default-color-top"));
    }

    if (o.has("default-color-bottom")) {
      s.setBottomColor(0, o.getString("default-color-bottom"));
    }

    if (o.has("default-color-stroke")) {
      s.setStrokeColor(0, o.getString("default-color-stroke"));
    }

    if (o.has("focused-color-top")) {
      s.setTopColor(1, o.getString("focused-color-top"));
    }

    if (o.has("focused-color-bottom")) {
      s.setBottomColor(1, o.getString("focused-color-bottom"));
    }

    if (o.has("focused-color-stroke")) {
      s.setStrokeColor(1, o.getString("focused-color-stroke"));
    }

    if (o.has("pressed-color-top")) {
      s.setTopColor(2, o.getString("pressed-color-top"));
    }

    if (o.has("pressed-color-bottom")) {
      s.setBottomColor(2, o.getString("pressed-color-bottom"));
    }

    if (o.has("pressed-color-stroke")) {
      s.setStrokeColor(2, o.getString("pressed-color-stroke"));
    }

    if (o.has("text-color")) {
      s.setTextColor(o.getString("text-color"));
    }

    if (o.has("text-font")) {
      s.setFontName(o.getString("text-font"));
    }

    if (o.has("text-transform")) {
      s.setTextTransform(o.getString("text-transform"));
    }

    // The factor times the current font size, truncated. For example, 1.5 with size 24 gives 36,
    // and 0.7 with size 25 gives 17.5, stored as 17.
    if (o.has("text-scale-factor")) {
      s.setTextScale((int) (o.getDouble("text-scale-factor")
          * styles.fontSize));
    }

    if (o.has("text-weight")) {
      s.setTextWeight(o.getString("text-weight"));
    }
  }

  /**
   * @return True if the layout should be reloaded from the current images
   *         directory; otherwise, false.
   */
  private boolean isImagesEmpty() {
    // True only when a directory was recorded and the manager now returns a different one, for
    // example after a new download replaced it.
    return imagesDir != null && imagesDir.compareTo(resourceManager.getImagesDir("images")) != 0;
  }

  /**
   * @return The hexadecimal RGB representation of the background colour.
   */
  public String getBackgroundColor() {
    // A reload writes over the existing styles rather than recreating them, so keys missing from
    // the new layout keep their earlier values.
    if (isImagesEmpty()) {
      loadLayout();
    }
    // Top colour in the default state of the background style, or null if no layout set
    // default-color-top there.
    return styles != null && styles.backgroundStyle != null ? styles.backgroundStyle.getTopColor(0)
        : null;
  }

  /**
   * Returns the style associated with <code>widgetType</code>.
   */
  public WidgetStyle getStyle(int widgetType) {
    if (isImagesEmpty()) {
      loadLayout();
    }
    // Types 12 to 15 select notification, background, emergency button and standard button. Any
    // other value, such as 0 or 99, gets the text-area style.
    switch (widgetType) {
      case 12:
        return styles.notificationStyle;
      case 13:
        return styles.backgroundStyle;
      case 14:
        return styles.emergencyButtonStyle;
      case 15:
        return styles.standardButtonStyle;
      default:
        return styles.textAreaStyle;
    }
  }

  /**
   * Inner class containing a collection of associated styles.
   */
  private class ScreenStyles {
    WidgetStyle textAreaStyle;
    WidgetStyle notificationStyle;
    WidgetStyle backgroundStyle;
    WidgetStyle emergencyButtonStyle;
    WidgetStyle standardButtonStyle;
    /**
     * Base size that text-scale-factor multiplies; it is 24 until a layout sets default_font_size.
     */
    int fontSize;

    /**
     * Each widget style starts with empty colour arrays and unset text fields, tagged with the
     * outer screen's id.
     */
    ScreenStyles() {
      fontSize = 24;
      textAreaStyle = new WidgetStyle(screenId);
      notificationStyle = new WidgetStyle(screenId);
      backgroundStyle = new WidgetStyle(screenId);
      emergencyButtonStyle = new WidgetStyle(screenId);
      standardButtonStyle = new WidgetStyle(screenId);
    }
  }
}
