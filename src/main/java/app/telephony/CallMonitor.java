/*
 * Tracks phone call progress and reports RING, DIAL, CONNECT and DISCONNECT events to an
 * EventNotifier; state queries are answered from counters and flags. answer() starts a looper
 * thread that owns a Handler and registers a telephony listener: TelephonyCallback on API 31 and
 * above, PhoneStateListener below. It also registers a receiver for outgoing-call broadcasts, and
 * close() undoes both and quits the looper. All shared state is guarded by this object's monitor.
 * Going off-hook alone cannot show when an outgoing call connects, so a delayed handler message
 * marks it connected.
 */
package app.telephony;

import app.store.CallManager;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.store.EventNotifier;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import app.receiver.MamReceiver;

/**
 * Detects phone call state changes and reports them to the event notifier.
 * */
public class CallMonitor implements CallManager {

    /**
     * Shared by every instance and filled once in the static block.
     */
    private static final IntentFilter OUTGOING_CALL_FILTER = new IntentFilter();
    private final AppLogger logger;
    /**
     * The previous telephony state, so that OFFHOOK after RINGING (state 1) is read as answering
     * an incoming call.
     */
    private int lastCallState;
    private final EventNotifier callback;
    /**
     * Set when an outgoing-call broadcast arrives and never cleared in this class; once set,
     * OFFHOOK no longer emits DIAL itself.
     */
    private boolean receiverActive;
    private PhoneCallListener phoneListener;
    private CallStateCallback telephonyCallback;
    private final MamReceiver outgoingCallReceiver;
    private final TelephonyManager telephonyManager;
    /**
     * Counts ring and dial events since the last IDLE; the getters read any value above zero as a
     * call in progress.
     */
    private int callCount;
    private final Context context;
    private Handler handler;
    private Looper looper;
    private String ringingNumber;
    private String callNumber;
    private boolean isRinging;
    private boolean isDialing;
    private boolean isConnected;
    /**
     * Lets close() stop an events thread that has not finished starting up.
     */
    private boolean closed;

    static {
        OUTGOING_CALL_FILTER.addAction("android.intent.action.NEW_OUTGOING_CALL");
    }

    public CallMonitor(EventNotifier callback) {
        this.logger = new AppLogger(Subsystem.MAIN);
        this.lastCallState = 0;
        this.ringingNumber = "";
        this.callNumber = "";
        this.isRinging = false;
        this.isDialing = false;
        this.isConnected = false;
        // The broadcast carries the dialled number, so this path emits DIAL with that number and
        // bumps callCount. Broadcasts without extras are ignored.
        this.outgoingCallReceiver = new MamReceiver(new MAMBroadcastReceiver() {
            @Override
            public void onMAMReceive(Context context, Intent intent) {
                if(intent.getExtras() != null) {
                    synchronized(CallMonitor.this) {
                        CallMonitor.this.receiverActive = true;
                        String receivedCallNumberString = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                        String callNumberString = SessionUtils.isNullOrEmpty(receivedCallNumberString) ? "":receivedCallNumberString;
                        CallMonitor.this.callNumber = callNumberString;
                        CallMonitor.this.isDialing = true;
                        ++CallMonitor.this.callCount;
                        CallMonitor.this.callback.notify("", CallManager.CallState.DIAL, CallMonitor.this.callNumber);
                    }
                }
            }
        }, OUTGOING_CALL_FILTER);
        this.callback = callback;
        this.callCount = 0;
        // The context comes from the shared library loader, not from the caller.
        this.context = (Context) LibraryLoader.getLibrary().getContext();
        this.telephonyManager = (TelephonyManager)this.context.getSystemService("phone");
    }

    /**
     * Called on the main executor (callback path) or on the events thread that created the
     * PhoneStateListener; synchronized keeps it consistent with the receiver and the getters.
     */
    private synchronized void handleCallState(int callState, String callNumber) {
        String callNumberString = SessionUtils.isNullOrEmpty(callNumber) ? "":callNumber;

        switch(callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                // An IDLE report while nothing is counted emits nothing. Otherwise the pending
                // connect message is cancelled and every flag is reset before DISCONNECT.
                if(this.callCount > 0) {
                    this.handler.removeMessages(9119);
                    this.callCount = 0;
                    this.callNumber = "";
                    this.ringingNumber = "";
                    this.isDialing = false;
                    this.isRinging = false;
                    this.isConnected = false;
                    this.callback.notify("", CallManager.CallState.DISCONNECT, "");
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // callCount grows with every ring and only drops back to 0 on IDLE.
                ++this.callCount;
                this.ringingNumber = callNumberString;
                this.isRinging = true;
                this.callback.notify("", CallManager.CallState.RING, callNumberString);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Message message;
                // Off-hook right after ringing means an incoming call was answered, so CONNECT is
                // sent at once.
                if(this.lastCallState == 1) {
                    this.isConnected = true;
                    this.callback.notify("", CallManager.CallState.CONNECT, "");
                } else if(!this.receiverActive) {
                    this.callNumber = callNumberString;
                    this.isDialing = true;
                    ++this.callCount;
                    this.callback.notify("", CallManager.CallState.DIAL, callNumberString);
                    message = this.handler.obtainMessage(9119);
                    this.handler.sendMessageDelayed(message, 4000L);
                } else {
                    message = this.handler.obtainMessage(9119);
                    this.handler.sendMessageDelayed(message, 4000L);
                }
        }

        // Recorded for every state including IDLE, so RINGING followed by IDLE never later reads
        // as an answered call.
        this.lastCallState = callState;
    }

    @Override
    public void answer() {
        synchronized(this) {
            // Cleared before the thread starts, so answer() after close() can register again.
            this.closed = false;
        }
        Thread eventsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Handler(Callback) binds to the current thread's looper, so prepare() must run
                // before createHandler.
                Looper.prepare();
                CallMonitor.this.createHandler();
                synchronized(CallMonitor.this) {
                    // If close() ran first, nothing is registered and the thread ends without
                    // looping.
                    if(CallMonitor.this.closed) {
                        return;
                    }
                    CallMonitor.this.looper = Looper.myLooper();

                    try {
                        if(Build.VERSION.SDK_INT >= 31) {
                            CallMonitor.this.telephonyCallback = new CallStateCallback();
                            Binder.clearCallingIdentity();
                            // Callbacks on this path arrive on the main thread's executor, not on
                            // this looper.
                            CallMonitor.this.telephonyManager.registerTelephonyCallback(androidx.core.content.ContextCompat.getMainExecutor(CallMonitor.this.context), CallMonitor.this.telephonyCallback);
                        } else {
                            CallMonitor.this.phoneListener = new PhoneCallListener();
                            CallMonitor.this.telephonyManager.listen(CallMonitor.this.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                        }
                    } catch (SecurityException ex) {
                        logger.error(this, "unable to register phone listener, permission READ_PHONE_STATE not granted yet", ex);
                    }
                }
                Looper.loop();
            }
        });
        eventsThread.setName("AGS_CALL_MONITOR");
        eventsThread.start();
        // Registered at once on the caller's thread, independently of the events thread.
        this.outgoingCallReceiver.register(this.context);
    }

    @Override
    public synchronized String dial(String phoneNumber) {
        return this.callNumber;
    }

    @Override
    public synchronized void close() {
        this.closed = true;
        // Unregisters whichever listener kind answer() created for this API level; the null checks
        // cover a close() that comes before any registration or without a successful one.
        if(Build.VERSION.SDK_INT >= 31) {
            if(this.telephonyCallback != null) {
                this.telephonyManager.unregisterTelephonyCallback(this.telephonyCallback);
            }
            this.telephonyCallback = null;
        } else {
            if(this.phoneListener != null) {
                this.telephonyManager.listen(this.phoneListener, 0);
            }
            this.phoneListener = null;
        }

        // Quitting the looper ends Looper.loop() on the events thread.
        if(this.looper != null) {
            this.looper.quit();
        }
        this.looper = null;
        this.outgoingCallReceiver.unregister();
    }

    @Override
    public synchronized String getNumber() {
        // "outgoing" only while a call is counted and a dial was seen.
        return this.callCount > 0 && this.isDialing?"outgoing":"";
    }

    @Override
    public synchronized int getCallState() {
        // Returns the ring/dial count since the last IDLE, not a TelephonyManager state constant.
        return this.callCount;
    }

    @Override
    public synchronized String getDisplayName(String number) {
        // Ignores its argument; returns the last ringing number, which is empty before any ring
        // and after IDLE.
        return this.ringingNumber;
    }

    @Override
    public synchronized String getRemoteAddress() {
        // Non-empty only after connection; "incoming" takes precedence when the call rang, then
        // "outgoing" when it was dialled.
        return this.callCount > 0 && this.isConnected?(this.isRinging?"incoming":(this.isDialing?"outgoing":"")):"";
    }

    @Override
    public synchronized String getLocalAddress() {
        return this.callCount > 0 && this.isRinging?"incoming":"";
    }

    private void createHandler() {
        // If a call is still counted when the delayed message fires, it is marked connected. IDLE
        // removes the message first, so a call that ends within 4000 ms never reports CONNECT from
        // here.
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                synchronized(CallMonitor.this) {
                    if(CallMonitor.this.callCount > 0) {
                        CallMonitor.this.isConnected = true;
                        CallMonitor.this.callback.notify("", CallManager.CallState.CONNECT, "");
                    }
                }

                return true;
            }
        });
    }

    private final class PhoneCallListener extends PhoneStateListener {
        private PhoneCallListener() {
        }

        @Override
        public void onCallStateChanged(int callState, String callNumber) {
            String callNumberString = SessionUtils.isNullOrEmpty(callNumber) ? "":callNumber;
            CallMonitor.this.handleCallState(callState, callNumberString);
        }
    }

    private final class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        private CallStateCallback() {
        }

        /**
         * This callback API supplies no number, so an empty one is passed on.
         */
        public void onCallStateChanged(int callState) {
            CallMonitor.this.handleCallState(callState, "");
        }
    }
}
