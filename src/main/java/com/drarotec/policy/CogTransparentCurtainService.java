package com.drarotec.policy;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import lib.core.common.messages.sos.SosMessageBuilder;
import lib.core.common.sdk.AcornSdk;
import lib.core.common.logging.LogTags;
import lib.core.common.logging.LogWriter;
import lib.core.common.settings.Setting;
import lib.core.common.config.ServiceConfig;
import lib.core.drive.app.ButtonDefaults;
import lib.core.drive.calls.CallController;

import com.aegismobility.guardian.R;

/** Creates a transparent curtain screen and services requests from the various components related to the curtain screen.
* Uses the Window Manager's Add View to place the curtain screen layout on top of all
* Activities/Applications that open up.
*  (Requires permission "android.permission.SYSTEM_ALERT_WINDOW")
*
*/
public class CogTransparentCurtainService extends Service implements View.OnTouchListener, View.OnClickListener
{
	private static boolean curtainVisible;
	private View curtainView;
	private LogWriter logger;

	private String passengerButtonText, passengerConfirmationText, emergencyButtonText, endCallButtonText;
	private String eodButtonText, curtainScreenText;
    String emergencyNumber;
    private boolean passengerButtonEnabled, emergencyButtonEnabled;
    CallController callController;
    private Button passengerButton, emergencyButton, endCallButton, sosButton;
	private TextView curtainText;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
    /**
     * Built with the session that is current when the service object is constructed.
     */
    private SosMessageBuilder sosMessageBuilder = new SosMessageBuilder(AcornSdk.getInstance().getSession());
  	Handler handler = new Handler();
    AlertDialog timedAlertDialog=null;

  	Setting gpsElapsedTimeSetting = new Setting("reportGpsElapsedTime", 0L) ;
  	Setting latitudeSetting  = new Setting("reportLatitude", 0) ;
  	Setting longitudeSetting  = new Setting("reportLongitude", 0) ;
  	Setting altitudeSetting  = new Setting("reportAltitude", 0) ;
  	Setting horzAccuracySetting  = new Setting("reportHorzAccuracy", 0) ;
  	Setting speedSetting  = new Setting("reportSpeed", 0) ;
  	Setting bearingSetting  = new Setting("reportBearing", -1) ;
      private Setting sosEnabledSetting  = new Setting("MSOSE", false);

    @Override
    public IBinder onBind(Intent intent)  // doesn't bind
    {
        return null;
    }

    //Creates the transparent curtain screen and the control buttons. Adding the views to the window manager
    @Override
    public void onCreate() {
        super.onCreate();

        if (logger == null) logger=new LogWriter(LogTags.APP);

        callController = new CallController(ServiceConfig.DEFAULT_CONFIG);

        curtainView = new CurtainBackgroundView(this);
        passengerButton = new Button(this);
        emergencyButton = new Button(this);
        endCallButton = new Button(this);
        sosButton = new Button(this);
        curtainText = new TextView(this);

        int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ?  WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // NOT_FOCUSABLE together with NOT_TOUCH_MODAL lets key input, and touches outside each
        // overlay window, reach the app underneath.
        layoutParams = new WindowManager.LayoutParams (
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.CENTER | Gravity.CENTER_HORIZONTAL ;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Without overlay permission the curtain view is not added. The failure is logged and
        // the service stops itself.
        try{
            windowManager.addView (curtainView, layoutParams);
        }catch(SecurityException | WindowManager.BadTokenException ex)
        {
        	logger.warn(this,"user has not granted permission to create view overlays");
        	stopSelf();
        	return;
        }

        //region passenger button
	    passengerButton.setText(R.string.CurtainScreenPassenger);
        passengerButton.setOnTouchListener (this);
        passengerButton.setAlpha(255);
        passengerButton.setBackgroundColor(0x55fe4444);
        passengerButton.setOnClickListener(this);
        // Ids 1 to 4 are what onClick switches on, so they must stay distinct across the four
        // buttons.
        passengerButton.setId(1);
        // The same layoutParams object is mutated before each addView. Any field not set here
        // keeps the value from the view added before it.
        layoutParams.gravity = Gravity.CENTER|Gravity.BOTTOM;
        // Offsets are from the bottom edge: passenger 130dp, end call 80dp, emergency 30dp. At
        // 40dp height they stack with 10dp gaps (30–70, 80–120, 130–170).
        layoutParams.y = (int) dpToPx(130,this);
        layoutParams.width = (int) dpToPx(150, this);
        layoutParams.height = (int) dpToPx(40, this);
        windowManager.addView (passengerButton, layoutParams);
        //endregion

        //region emergency button
        emergencyButton.setText(R.string.CurtainScreenEmergency);
        emergencyButton.setOnTouchListener (this);
        emergencyButton.setAlpha(255);
        emergencyButton.setBackgroundColor(0x55fe4444);
        emergencyButton.setOnClickListener (this);
        emergencyButton.setId(2);
        layoutParams.gravity = Gravity.CENTER|Gravity.BOTTOM;
        layoutParams.y = (int) dpToPx(30,this);
        layoutParams.width = (int) dpToPx(150, this);
        layoutParams.height = (int) dpToPx(40, this);
        windowManager.addView (emergencyButton, layoutParams);
        //endregion

        //region endcall button
        endCallButton.setText(R.string.CurtainScreenEndCall);
        endCallButton.setOnTouchListener (this);
        endCallButton.setAlpha(255);
        endCallButton.setBackgroundColor(0x55fe4444);
        endCallButton.setOnClickListener (this);
        endCallButton.setId(3);
            // Stays hidden until an END_CALL_BUTTON_SHOW action arrives.
            endCallButton.setVisibility(View.INVISIBLE);
        layoutParams.gravity = Gravity.CENTER|Gravity.BOTTOM;
        layoutParams.y = (int) dpToPx(80,this);
        layoutParams.width = (int) dpToPx(150, this);
        layoutParams.height = (int) dpToPx(40, this);
        windowManager.addView (endCallButton, layoutParams);
        //endregion

        //region curtain screen text
        curtainText.setText(R.string.CurtainScreenText);

        curtainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

        // height is not reset here, so the text keeps the 40dp height set for the end call button.
        layoutParams.gravity = Gravity.CENTER|Gravity.TOP;
        layoutParams.y = (int) dpToPx(10, this);
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManager.addView (curtainText, layoutParams);
        //endregion

	    //region sos button
	    sosButton.setBackgroundResource(R.drawable.sos_button);
	    sosButton.setOnClickListener (this);
	    sosButton.setId(4);
        // The MSOSE setting is read once here, so changing it later does not show or hide the
        // button.
        if (sosEnabledSetting.isEnabled())
            sosButton.setVisibility(View.VISIBLE);
        else
            sosButton.setVisibility(View.INVISIBLE);
	    // Gravity is TOP only, so y (100dp) is measured from the top edge. Width and height are
	    // set for a 64dp square.
	    layoutParams.gravity = Gravity.TOP;
	    layoutParams.width = (int) dpToPx(64,this);
		layoutParams.height = (int) dpToPx(64, this);
		layoutParams.y = (int) dpToPx(100, this);
	    windowManager.addView(sosButton, layoutParams);
	    //endregion

	    //Set the flag indicating that the curtain screen is visible
        curtainVisible = true;

        //Bring the MainActivity to the foreground.
        if (CogMainActivity.isInForeground())
        {
            // The main activity receives the up action only when it is already in the foreground.
            Intent intent = new Intent(getApplicationContext(), CogMainActivity.class);
            intent.setAction("com.cogosense.extra.TRANSPARENT_SCREEN_UP_ACTION");
            startActivity(intent);
        }

        // The call controller is activated only after all overlays are added, and deactivated last
        // in onDestroy.
        callController.setActive(true);
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        // Every view added in onCreate must be removed below, or its overlay window stays on
        // screen after the service stops.
        logger = null;
        curtainVisible = false;

		if (curtainView.getParent() != null) {
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(curtainView);
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(passengerButton);
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(emergencyButton);
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(endCallButton);
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(sosButton);
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(curtainText);
		}

        curtainView = null;
        passengerButton = null;
        emergencyButton = null;
        endCallButton = null;
        sosButton = null;
        curtainText = null;

        callController.setActive(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
	    // These actions are matched case-insensitively, but the two timed-user actions use exact
	    // equals.
	    String action = intent.getAction();
	    if (action != null)
	    {
            if (action.equalsIgnoreCase("com.cogosense.action.FINISH_CURTAIN_SCREEN"))
            {
                // Cleared before stopSelf so that isCurtainVisible reports false while the main
                // activity handles the down action.
                curtainVisible = false;
                if (CogMainActivity.isInForeground())
                {
                    Intent dropCurtainIntent = new Intent(getApplicationContext(), CogMainActivity.class);
                    dropCurtainIntent.setAction("com.cogosense.extra.TRANSPARENT_SCREEN_DOWN_ACTION");
                    startActivity(dropCurtainIntent);
                }
                stopSelf();
            }
            //Show the end of drive button
            else if (action.equalsIgnoreCase("com.cogosense.action.EOD_BUTTON_SHOW"))
            {
                // End of drive reuses the passenger button: it is made visible and relabelled with
                // eodButtonText. onClick tells the two modes apart by this label.
                if (passengerButton.getVisibility() == View.INVISIBLE)
                    passengerButton.setVisibility(View.VISIBLE);
                passengerButton.setText(eodButtonText);
                passengerButton.postInvalidate();
            }
            //Hide the end of drive button
            else if (action.equalsIgnoreCase("com.cogosense.action.EOD_BUTTON_HIDE"))
            {
                // Restores the passenger label and the visibility chosen by the last
                // configuration.
                if (passengerButtonEnabled)
                    passengerButton.setVisibility(View.VISIBLE);
                else
                    passengerButton.setVisibility(View.INVISIBLE);
                passengerButton.setText(passengerButtonText);
                passengerButton.postInvalidate();
            }
            //Show the end call button
            else if (action.equalsIgnoreCase("com.cogosense.action.END_CALL_BUTTON_SHOW"))
            {
                endCallButton.setVisibility(View.VISIBLE);
            }
            //Hide the end call button
            else if (action.equalsIgnoreCase("com.cogosense.action.END_CALL_BUTTON_HIDE"))
            {
                endCallButton.setVisibility(View.INVISIBLE);
            } else if ("com.aegismobility.action.TIMEDUSER".equals(intent.getAction())) {
            CountDownTimer timer;

            String timedAlertMessage = intent.getStringExtra("message");
            // Missing extras give a delay of 0 and a fullfilmentId of -1. The timer ticks every
            // 1000 ms.
            int timerSeconds = intent.getIntExtra("delay", 0);
            String taskName = intent.getStringExtra("taskName");
            int fullfilmentId = intent.getIntExtra("fullfilmentId", -1);

		    if (timedAlertDialog != null)
			    timedAlertDialog.dismiss();

		    //Set the timer with the length given by extra "delay"
            timer = new TimedAlertTimer(this, timerSeconds, 1000, timedAlertMessage, fullfilmentId);

            // Kept in a field so CANCELTIMEDUSER can dismiss it. A later timed action dismisses it
            // and replaces the reference.
            timedAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.timed_alert_title))
                    .setMessage(timedAlertMessage)
                    .setNegativeButton(getString(R.string.Cancel),
                            new CancelClickListener(this))
                    .setOnDismissListener(new DismissListener(this, timer, taskName, fullfilmentId))
                    .create();

            // A dialog started from a Service has no activity window, so it needs an overlay
            // window type. TYPE_APPLICATION_OVERLAY is required from API 26.
            int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ?  WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            timedAlertDialog.getWindow().setType(layoutFlag);
            timedAlertDialog.show();
            // The message view exists only after show(), so this lookup must come after it.
            TextView textView = (TextView)timedAlertDialog.findViewById(android.R.id.message);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);

		    // The timer starts only once the dialog is on screen.
		    timer.start();

        } else if ("com.aegismobility.action.CANCELTIMEDUSER".equals(intent.getAction())) {
		    if (timedAlertDialog != null)
			    timedAlertDialog.dismiss();
	    }

	    }
		else   //no action: configure the buttons from the extras
		{
			// Both buttons default to enabled and their labels to ButtonDefaults when extras are
			// missing. A missing emergency number becomes "".
			passengerButtonEnabled = intent.getBooleanExtra("com.cogosense.extra.PASSENGER_BUTTON", true);
			emergencyButtonEnabled = intent.getBooleanExtra("com.cogosense.extra.EMERGENCY_BUTTON", true);

			if (passengerButtonEnabled) {
				passengerButtonText = intent.getStringExtra("com.cogosense.extra.PASSENGER_BUTTON_TEXT");
				if (passengerButtonText == null)
					passengerButtonText = ButtonDefaults.DEFAULT_PASSENGER_TEXT;
				passengerButton.setText(passengerButtonText);
				passengerConfirmationText = intent.getStringExtra("com.cogosense.extra.PASSENGER_CONFIRMATION_TEXT");
				if (passengerConfirmationText == null)
					passengerConfirmationText = ButtonDefaults.DEFAULT_PASSENGER_CONFIRMATION;
			} else
				passengerButton.setVisibility(View.INVISIBLE);

			if (emergencyButtonEnabled)
			{
				emergencyButtonText = intent.getStringExtra("com.cogosense.extra.EMERGENCY_BUTTON_TEXT");
				if (emergencyButtonText == null)
				    emergencyButtonText = ButtonDefaults.DEFAULT_EMERGENCY_TEXT;
				emergencyButton.setText(emergencyButtonText);
				emergencyNumber = intent.getStringExtra("com.cogosense.extra.EMERGENCY_NUMBER");
				if (emergencyNumber == null)
				    emergencyNumber = "";
            }
            else
                emergencyButton.setVisibility(View.INVISIBLE);

			eodButtonText = intent.getStringExtra("com.cogosense.extra.EOD_BUTTON_TEXT");
			if (eodButtonText == null)
			    eodButtonText  = ButtonDefaults.DEFAULT_EOD_TEXT;
			endCallButtonText = intent.getStringExtra("com.cogosense.extra.END_CALL_BUTTON_TEXT");

		    curtainScreenText = intent.getStringExtra("com.cogosense.extra.CURTAIN_SCREEN_TEXT");
		}

        // START_NOT_STICKY means the service is not recreated after its process is killed, so no
        // restart delivers a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Static, so it can be read without an instance. It is set true at the end of onCreate and
     * false by the finish action and in onDestroy.
     */
    public static boolean isCurtainVisible()
    {
    	return curtainVisible;
    }

    //Confirmation pop-up for the emergency button, displayed on top of all applications.
    private void showEmergencyConfirm(){
        String msg = getString(R.string.emergency_call_confirmation, emergencyNumber);
        AlertDialog emergencyConfirmation = new AlertDialog.Builder(this)
            .setTitle(R.string.emergency_call_confirmation_title)
            .setMessage(msg)
            .setNegativeButton(getString(R.string.Cancel), new EmergencyCancelListener(this))
            .setPositiveButton(getString(R.string.Confirm), new EmergencyConfirmListener(this))
            .create();

        int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ?  WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        emergencyConfirmation.getWindow().setType(layoutFlag);
        emergencyConfirmation.show();
    }

    //Code for the passenger button confirmation pop-up
    private void showPassengerConfirm(){
    	String msg = passengerConfirmationText;
        AlertDialog passengerConfirmation = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.passenger_confirmation_title))
            .setMessage(msg)
            .setNegativeButton(getString(R.string.Cancel), new PassengerCancelListener(this))
            .setPositiveButton(getString(R.string.Confirm), new PassengerConfirmListener(this))
            .create();

	    int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ?  WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		passengerConfirmation.getWindow().setType(layoutFlag);
		passengerConfirmation.show();
	}

    /**
     * Scales by densityDpi / 160: at 480 dpi the factor is 3, so 130dp gives 390px. Callers
     * truncate the result to int.
     */
    private float dpToPx(float dp, Context context){
        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the touch unconsumed, so the click listener still fires.
        return false;
    }

    //Handles the clicks of the overlay buttons.
    @Override
    public void onClick(View view) {

	    if (view.getId()==1) // passenger button
        {
			// When the label is the passenger text, the press needs confirmation. Any other label,
			// such as the end of drive text, goes straight to the call controller.
			if(passengerButton.getText().toString().equalsIgnoreCase(passengerButtonText))
				showPassengerConfirm();
	    	else
                callController.onPassengerPressed();	        	
	    }
        else if (view.getId()==2) // emergency button
        {
            // The controller is notified before the confirmation dialog appears, whatever the user
            // then chooses.
            callController.onEmergencyPressed();
            showEmergencyConfirm();
        }
        else if (view.getId()==3) // end call button
        {
            callController.onEndCallPressed();
        }
	    else if (view.getId()==4) // sos button
        {
	    	// Makes sure the SDK is started before the SOS dialog is requested from AgsService.
	    	AcornSdk.getInstance().ensureStarted();
		    AgsService.getInstance().showTimedDialogOfClass(getString(R.string.sos_alert), sosMessageBuilder.build(), CogTransparentCurtainService.class, new SosDialogCallback(this));
	    }
    }

    /**
     * Full-width view added before the buttons. It draws nothing of its own and has no background.
     */
    public class CurtainBackgroundView extends View {

        private Paint paint=new Paint();

        public CurtainBackgroundView(Context context) {
            super(context);
            paint.setTextSize(100);
			paint.setARGB(200,200,200,200);
        }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        protected void onAttachedToWindow()  {
            super.onAttachedToWindow();
        }

        protected void onDetachedFromWindow()  {
            super.onDetachedFromWindow();
        }

	}
}
