/*
 * Shows a full-screen prompt that sends the user to the system location settings and closes itself
 * once the location mode allows GPS use. onMAMCreate sets the display metrics, picks a theme tag,
 * loads the logo and styles, and wires the button; GradientButtonDrawable reads those metrics, so
 * it can only be built after they are set. The button click opens the location settings, and each
 * return to the screen runs onMAMResume, which calls finish only for high-accuracy or sensors-only
 * mode. Back and key events are overridden so they do not dismiss the screen.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.R;
import acorn.core.SessionUtils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarotec.policy.application.AgsService;
import com.microsoft.intune.mam.client.app.MAMActivity;

import app.theme.ScreenLayout;
import app.theme.WidgetStyle;

import app.defect.AppLogger;

import common.Constants;

import files.FirmwareFile;

/**
 * This class creates the activity that is used for prompting the user
 * to enable location services in the Android configuration menu.
 */

public class AgsGpsNotificationScreen extends MAMActivity {

    /**
     * Stores the screen display metrics for the current device
     */
    private DisplayMetrics displayMetrics;


    /**
     * The style information for rendering the UI elements
     */
    private WidgetStyle buttonStyle;
    /**
     * Filled by applyStyles; any of these may stay null or be reset to null when parsing a colour
     * fails, so every use checks for null first.
     */
    private ScreenLayout screenStyle;
    private WidgetStyle titleStyle;

    /**
     * The button background drawable
     */
    private GradientButtonDrawable buttonBackground;

    /**
     * The logo image file
     */
    private FirmwareFile logoFile;


    /**
     * The theme tag derived from the display metrics
     */
    private String fallbackTag;


    /**
     * A gradient-filled button background
     */
    public class GradientButtonDrawable extends GradientDrawable {

        /** The border line size */
        private final int strokeWidth = (int) (displayMetrics.density * 1.0f + 0.5f);

        /** The rounded corner radius */
        private final int cornerRadius = (int) (displayMetrics.density * 3.0f + 0.5f);

        /**
         * Constructor
         *
         * @param gradientColors                The gradient colors array
         * @param strokeColor                   The border line color
         */
        public GradientButtonDrawable(int[] gradientColors, int strokeColor) {
            // Field initialisers run after this super call and before the body, so cornerRadius is
            // ready by setCornerRadius; both read displayMetrics, which must already be set. For
            // example, density 1.5 gives stroke (int)(1.5 + 0.5) = 2 and radius (int)(4.5 + 0.5) =
            // 5.
            super(Orientation.TOP_BOTTOM, gradientColors);
            try {
                this.setShape( GradientDrawable.RECTANGLE);
                this.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                this.setCornerRadius(this.cornerRadius);
                this.setStroke(this.strokeWidth, strokeColor);
            } catch(Exception e) {
                // A failure here is only printed, so the drawable keeps whatever shape and stroke
                // were applied before the exception.
                e.printStackTrace();
            }
        }

    }


    /**
     * Returns the typeface for the specified font name and text weight
     *
     * @param fontName                      The font name
     * @param textWeight                    The text weight
     * @return                              The typeface for the specified parameters.
     */
    private Typeface createTypeface(String fontName, String textWeight) {
        // The style numbers match Typeface.NORMAL (0), BOLD (1), ITALIC (2) and BOLD_ITALIC (3). A
        // null or unknown weight stays 0; for example, "Bold-Italic" matches case-insensitively
        // and gives 3.
        int style = 0;
        if(textWeight != null) {
            if(textWeight.equalsIgnoreCase("bold")) {
                style = 1;
            } else if(textWeight.equalsIgnoreCase("bold-italic")) {
                style = 3;
            } else if(textWeight.equalsIgnoreCase("italic")) {
                style = 2;
            }
        }
        // fontName must not be null, which is why both callers check getFontName first. Any name
        // not listed falls through to Typeface.DEFAULT.
        if(fontName.equalsIgnoreCase("sans-serif")) {
            return Typeface.create(Typeface.SANS_SERIF, style);
        } else if(fontName.equalsIgnoreCase("serif")) {
            return Typeface.create(Typeface.SERIF, style);
        } else if(fontName.equalsIgnoreCase("monospace")) {
            return Typeface.create(Typeface.MONOSPACE, style);
        } else if(fontName.equalsIgnoreCase("default-bold")) {
            return Typeface.create(Typeface.DEFAULT_BOLD, style);
        }
        return Typeface.create(Typeface.DEFAULT, style);
    }


    /**
     * Loads the screen, title and button styles for the specified theme tag.
     *
     * @param fallbackTag                   The theme tag
     */
    private void applyStyles(String fallbackTag) {

        this.screenStyle = new ScreenLayout(0, fallbackTag);
        // The layout is built for the given tag; the title and button styles come from it, and
        // callers null-check both before use.
        this.titleStyle = this.screenStyle.getStyle( 12);
        this.buttonStyle = this.screenStyle.getStyle( 15);

    }


    @Override
    public void onBackPressed() {
        // Calls onResume instead of the inherited back handling, so pressing back does not close
        // the prompt. The screen only leaves through finish in onMAMResume.
        this.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling the inherited handler, so each key down is reported as not
        // handled here.
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Delegates so long presses get the same false result.
        return onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return onKeyDown(keyCode, event);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.displayMetrics = new DisplayMetrics();
        // The metrics must be filled before fallbackTag is derived and before any
        // GradientButtonDrawable is created.
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        this.fallbackTag = AgsService.getDensityBucket( this.displayMetrics);

        this.setContentView( R.layout.ags_gps_notification_dialog);

        ImageView imgLogo = findViewById( R.id.agsgps_img_logo);
        // A tag set on the logo view in the layout takes priority over the density-based fallback.
        String imageTag = (imgLogo.getTag() != null) ? imgLogo.getTag().toString() : fallbackTag;
        this.logoFile = SessionUtils.findImageFile( imageTag, "logo");
        // If no logo file exists, the image defined in the layout stays in place.
        if(this.logoFile != null && this.logoFile.exists()) {
            imgLogo.setImageDrawable( Drawable.createFromPath( this.logoFile.getFullPath()));
        }

        // apply style
        String tag = (imgLogo.getTag() != null) ? imgLogo.getTag().toString() : fallbackTag;
        // Uses the same tag choice as the logo, so the logo and the styles come from the same
        // theme.
        applyStyles(tag);
        if(this.screenStyle != null) {
            if(this.screenStyle.getBackgroundColor() != null) {
                RelativeLayout agsPanel = findViewById( R.id.agsgps_panel);
                // Color.parseColor throws on a malformed value, and this call is not wrapped in a
                // try.
                agsPanel.setBackgroundColor( Color.parseColor(this.screenStyle.getBackgroundColor()));
            }
        }

        Button btnContinue = findViewById(R.id.agsgps_button);
        int txtColor;
        if(this.buttonStyle != null) {
            try {
                // Index 0 supplies the resting colours. All four parses run before the background
                // is replaced, so a bad value leaves the layout's button look unchanged.
                int topColor = Color.parseColor( this.buttonStyle.getTopColor(0));
                int bottomColor = Color.parseColor( this.buttonStyle.getBottomColor(0));
                int strokeColor = Color.parseColor( this.buttonStyle.getStrokeColor(0));
                txtColor = Color.parseColor( this.buttonStyle.getTextColor());

                int[] buttonGradientColors = new int[] { topColor, bottomColor };
                this.buttonBackground = new GradientButtonDrawable( buttonGradientColors, strokeColor);
                btnContinue.setBackground( this.buttonBackground);
                btnContinue.setTextColor( txtColor);

                if(this.buttonStyle.getFontName() != null) {
                    btnContinue.setTypeface( createTypeface(this.buttonStyle.getFontName(), this.buttonStyle.getTextWeight()));
                }

            } catch(Exception e) {
                // Clearing buttonStyle makes the click handler skip its restyling and only open
                // the settings.
                this.buttonStyle = null;
                this.buttonBackground = null;
            }
        }
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(buttonStyle != null) {
                    try {
                        // On each click the button is repainted with the index-2 colours; a parse
                        // failure is ignored and the current background is kept.
                        int topColor = Color.parseColor(buttonStyle.getTopColor(2));
                        int bottomColor = Color.parseColor(buttonStyle.getBottomColor(2));
                        int strokeColor = Color.parseColor(buttonStyle.getStrokeColor(2));

                        int[] buttonGradientColors = new int[]{topColor, bottomColor};
                        view.setBackground(new GradientButtonDrawable(buttonGradientColors, strokeColor));
                    } catch (Exception e) { }
                }
                Intent gpsIntent = new Intent();
                // Opens the location settings in a new task. NO_HISTORY keeps that activity out of
                // the back stack once the user leaves it, so returning resumes this screen and
                // triggers the mode check.
                gpsIntent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                gpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                gpsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                gpsIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                // intercept the event if the activity can't be found.
                try {
                    startActivity(gpsIntent);
                } catch(ActivityNotFoundException ant) {
                    // If no settings activity exists, the failure is only logged and the prompt
                    // stays open.
                    AppLogger.error(Constants.SCREEN, AgsGpsNotificationScreen.class, String.format("unable to locate the GPS lcation settings activity: %s",
                            ant.getMessage()));
                }
            }
        });


        TextView agsgps_title = findViewById( R.id.agsgps_title);
        if(this.titleStyle != null) {
            try {
                // Title styling failures are swallowed, so the title keeps the colours and font
                // from the layout.
                txtColor = Color.parseColor(this.titleStyle.getTextColor());
                agsgps_title.setTextColor(txtColor);
                if(this.titleStyle.getFontName() != null) {
                    agsgps_title.setTypeface( createTypeface(this.titleStyle.getFontName(), this.titleStyle.getTextWeight()));
                }
            } catch(Exception e) {
                ;;
            }
        }

    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        // Starts as OFF so that a missing setting keeps the prompt open.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch(Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Battery-saving mode and OFF both keep the screen up; only high-accuracy or sensors-only
        // mode ends it.
        if(locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
            finish();
        }
    }

}
