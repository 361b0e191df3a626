/*
 * Runs one submission step of device onboarding off the UI thread and feeds its outcome into a
 * small state machine. The machine lives in a static field, so every instance in the process
 * shares it. start() moves the machine, and executing a task POSTs a token and device id to the
 * provisioning host; doInBackground returns the response body or a synthesized JSON error.
 * onPostExecute then sorts that JSON by its code and status fields, reports through
 * ProvisionCallback, shows an error dialog when needed and feeds the matching event back into the
 * machine.
 */
package app.onboarding;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;

import android.os.AsyncTask;

import com.drarotec.policy.R;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.permissions.CogDeviceAdmin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.http2.ProvisioningConfig;

import app.defect.AppLogger;

import app.registry.PersistedValue;

import json.JsonException;
import json.JsonObject;

import app.common.Constants;

//Asynchronously manage the onboarding process
public class OnboardingTask extends AsyncTask<String, Void, String> {

    //Onboarding procedure is all done using a small state automaton which is global to the process.
    enum    OnboardingState {
        StateIdle,
        StateRequesting,
        StateValidating,
        StateConfirming,
        StateDone
    }

    /**
     * Inputs to transition(): EventStart comes from start(), while showResult sends EventOk for
     * status 250, EventPok for statuses 251 and 252, and EventNok for every other outcome; no
     * state reacts to EventNone.
     */
    enum    OnboardingEvent {
        EventNone,
        EventStart,
        EventOk,
        EventPok,
        EventNok
    }

    /**
     * Shared by every task instance and by static start(); it begins at StateIdle and changes only
     * inside transition().
     */
    static  OnboardingState currentState = OnboardingState.StateIdle;
    /**
     * Written by submit() on the background thread and read by showResult() on the main thread,
     * and volatile makes that write visible to the later read; it becomes the dialog's needsFinish
     * flag.
     */
    private volatile boolean needsAdmin  = false;

    private final AppLogger log = new AppLogger(Constants.ONBOARDING);
    private final ProvisionCallback callback;
    private final PersistedValue hostSetting = new PersistedValue("transportProvisioningHost", ProvisioningConfig.provisioningHost);


    public OnboardingTask(ProvisionCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds the submit URL and returns a POST connection that is not yet connected; the caller
     * sets the read timeout and connects. mdmdeviceid is appended only for a non-empty device id,
     * so "" adds nothing while "abc" adds &mdmdeviceid=abc.
     */
    private HttpsURLConnection openSubmitConnection(String token, String deviceId) throws IOException {
        String trackingId = SessionUtils.getTrackingId();
        String trackingIdParameter = !trackingId.equals("") ? String.format("", trackingId) : "";
        String clientPrefix        = String.format("", SessionUtils.getClientPrefix());
        String MdmDeviceIdParameter = !SessionUtils.isNullOrEmpty(deviceId) ? String.format("&mdmdeviceid=%1$s", deviceId) : "";
        String url    = String.format("https://%s/r/j/bootstrap/submit?appid=%s&vendor_id=%s&token=%s%s%s%s",hostSetting.get(), CogApplication.getAcornId(), SessionUtils.getBundleId(), token, trackingIdParameter, clientPrefix, MdmDeviceIdParameter);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();

        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Aegis", LibraryLoader.getLibrary().getModel());
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }

    /**
     * Applies one event to the shared state and returns whether the state changed. Idle with Start
     * goes to Requesting; Requesting with Ok goes to Done, with Pok to Validating and with Nok to
     * Idle; Validating with Start goes to Confirming; Confirming with Ok goes to Done and with Nok
     * to Idle; every other pair leaves the state as it is. For example Start, then Pok from a 251
     * reply, then Start, then Ok from a 250 reply walks Idle, Requesting, Validating, Confirming,
     * Done.
     */
    private static boolean transition(OnboardingEvent event) {
        boolean      changed  = false;
        OnboardingState oldState = currentState;

        AppLogger.info(Constants.ONBOARDING, OnboardingTask.class, "Received event: " + event + " in state: " + currentState);

        switch(currentState) {
            case StateIdle: {
                switch(event) {
                    case EventStart: {
                        currentState = OnboardingState.StateRequesting;
                    } break;

                    case EventNone:
                    case EventOk:
                    case EventPok:
                    case EventNok:
                    default: break;
                }
            } break;

            case StateRequesting: {
                switch(event) {
                    case EventOk: {
                        currentState = OnboardingState.StateDone;
                    } break;

                    case EventPok: {
                        currentState = OnboardingState.StateValidating;
                    } break;

                    case EventNok: {
                        currentState = OnboardingState.StateIdle;
                    } break;

                    case EventNone:
                    case EventStart:
                    default: break;
                }
            } break;

            case StateValidating: {
                switch(event) {
                    case EventStart: {
                        currentState = OnboardingState.StateConfirming;
                    } break;

                    case EventNone:
                    case EventOk:
                    case EventPok:
                    case EventNok:
                    default: break;
                }
            } break;

            case StateConfirming: {
                switch(event) {
                    case EventOk: {
                        currentState = OnboardingState.StateDone;
                    } break;

                    case EventNok: {
                        currentState = OnboardingState.StateIdle;
                    } break;

                    case EventNone:
                    case EventPok: {
                    } break;

                    case EventStart:
                    default: break;
                }
            } break;

            // StateDone is terminal: no event leaves it, so start() returns false from then on
            // within the process.
            case StateDone:
            default:break;
        }

        AppLogger.info(Constants.ONBOARDING, OnboardingTask.class, "Left in state: " + currentState);
        changed = (oldState != currentState);
        return changed;
    }

    /**
     * Returns true only from StateIdle or StateValidating, the two states where EventStart moves
     * the machine; it does not send any request itself.
     */
    public static boolean start() {
        return transition(OnboardingEvent.EventStart);
    }

    //Submit the onboarding token and return the data returned from the webserver
    protected String submit(String... urls) {
        String  json = null;
        // params must hold the token at index 0 and the device id at index 1; a shorter array
        // throws before any request is made.
        String token = urls[0];
        String deviceId = urls[1];
        // needsAdmin turns true when a token is present or the app is profile owner, and nothing
        // on this instance sets it back to false.
        if(!SessionUtils.isNullOrEmpty(token) || CogDeviceAdmin.isAppProfileOwner()) {
            needsAdmin = true;
        }

        try {
            HttpsURLConnection connection = openSubmitConnection(token, deviceId);

            connection.setReadTimeout(20000);
            connection.connect();

            int response = connection.getResponseCode();

            // Only 200 yields the raw body; any other status becomes {"code": status}, so a 404
            // reply is reported by showResult as a registration error carrying 404.
            if(response == HttpURLConnection.HTTP_OK) {
                InputStream response_stream = connection.getInputStream();
                BufferedInputStream response_stream_buffer = new BufferedInputStream(response_stream);
                ByteArrayOutputStream byte_stream_buffer = new ByteArrayOutputStream();
                byte byte_buffer[] = new byte[50];

                // Reads 50 bytes at a time until end of stream and decodes only at the end, so a
                // UTF-8 character split across two reads is still decoded whole.
                for(;;) {
                    int cur = response_stream_buffer.read(byte_buffer, 0, byte_buffer.length);
                    if(cur == -1) {
                        break;
                    }

                    byte_stream_buffer.write(byte_buffer, 0, cur);
                }
                json = byte_stream_buffer.toString("UTF-8");
            } else {
                try {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.put("code", response);
                    json = jsonObject.toString();
                } catch(JsonException jsonException) {
                    log.error(this, "unable to create JSON object: " + jsonException.getMessage());
                }
            }
        }
        catch(IOException io) {
            log.error(this, "unable to complete the onboarding procedure at URL: " + urls[0] + " error: " + io.getMessage());

            try {
                // Connection, timeout and read failures become {"error": message, "code": -1},
                // which showResult reports as a communication error; if building this JSON fails,
                // json stays null.
                JsonObject jsonObject = new JsonObject();
                jsonObject.put("error", io.getMessage());
                jsonObject.put("code", -1);
                json = jsonObject.toString();
            } catch(JsonException jsonException) {
                log.error(this, "unable to create JSON object: " + jsonException.getMessage());
            }
        }

        return json;
    }

    //Send the returned data to the callback according to the contents
    protected void showResult(String result) {
        // Starts from EventNok and the generic registration error text; title is cleared only by
        // status 250 accepted by the callback and by 251 or 252, and only a non-null title shows a
        // dialog.
        OnboardingEvent e = OnboardingEvent.EventNok;
        String title       = CogApplication.getApplication().getString(R.string.provision_registration_error_title);
        String description = CogApplication.getApplication().getString(R.string.provision_registration_error_description);

        if(result != null) {
            try {
                JsonObject jsonObject = new JsonObject(result);
                int code = jsonObject.optInt("code");
                int s    = jsonObject.optInt("status");
                String sm = jsonObject.optString("msg");
                String lm = jsonObject.optString("error");
                String clientName = SessionUtils.getDeviceName();

                // A nonzero code, as submit writes for failures, takes priority over status: -1
                // gives the communication error with the exception message, any other value the
                // registration error with that code.
                if(code != 0) {
                    if(code != -1) {
                        title       = CogApplication.getApplication().getString(R.string.provision_registration_error_title_code);
                        description = CogApplication.getApplication().getString(R.string.provision_registration_error_description_code, clientName, code);
                    }
                    else {
                        title       = CogApplication.getApplication().getString(R.string.provision_communication_error_title);
                        description = CogApplication.getApplication().getString(R.string.provision_communication_error_description, lm);
                    }

                    callback.onProvisioned(false, null);
                }
                else if(s == 616) {
                    title       = CogApplication.getApplication().getString(R.string.provision_subscription_error_title, clientName);
                    description = CogApplication.getApplication().getString(R.string.provision_subscription_error_description, sm, s);

                    callback.onProvisioned(false, null);
                }
                else {
                    switch(s) {
                        // The event is EventOk even when onProvisioned throws JsonException and
                        // the auth info error dialog is shown instead, so the machine still
                        // reaches Done from Requesting or Confirming.
                        case 250: {
                            JsonObject data = jsonObject.getJsonObject("data");
                            try {
                                callback.onProvisioned(true, data);
                                title = null;
                            } catch(JsonException jsonException) {
                                log.error(this, "unable to parse returned authentication info: " + jsonException.getMessage());
                                title       = CogApplication.getApplication().getString(R.string.provision_auth_info_error_title, clientName);
                                description = CogApplication.getApplication().getString(R.string.provision_auth_info_error_description);
                            }
                            e = OnboardingEvent.EventOk;
                        } break;

                        // Pending statuses go to onPending without a dialog and send EventPok,
                        // which moves Requesting to Validating but is ignored in Confirming.
                        case 251:
                        case 252: {
                            callback.onPending(s);
                            title = null;
                            e = OnboardingEvent.EventPok;
                        } break;

                        case 612: {
                            title       = CogApplication.getApplication().getString(R.string.provision_not_registered_error_title, clientName);
                            description = CogApplication.getApplication().getString(R.string.provision_not_registered_error_description, sm, s);
                            callback.onProvisioned(false, null);
                        } break;

                        case 613: {
                            title       = CogApplication.getApplication().getString(R.string.provision_expired_error_title, clientName);
                            description = CogApplication.getApplication().getString(R.string.provision_expired_error_description, sm, s);
                            callback.onProvisioned(false, null);
                        } break;

                        case 614: {
                            title       = CogApplication.getApplication().getString(R.string.provision_suspended_error_title, clientName);
                            description = CogApplication.getApplication().getString(R.string.provision_suspended_error_description, sm, s);
                            callback.onProvisioned(false, null);
                        } break;

                        default: {
                            title       = CogApplication.getApplication().getString(R.string.provision_error_title, clientName);
                            description = CogApplication.getApplication().getString(R.string.provision_error_description, sm, s);
                            callback.onProvisioned(false, null);
                        } break;
                    }
                }
            } catch(JsonException jsonException) {
                // When the body cannot be parsed, no callback method runs before the generic error
                // dialog; a JsonException thrown by onProvisioned in the failure branches also
                // lands here.
                log.error(this, "unable to parse json response: " + result);
            }
        }
        else {
            // A null result occurs only when submit could not build its error JSON, and it is
            // reported as a failed provisioning with the generic error text.
            try {
                callback.onProvisioned(false, null);
            } catch(JsonException jsonException) {
                log.error(this, "unable to parse json response: " + result);
            }
        }

            if(title != null) {
            callback.showDialog(false, needsAdmin, title, description, CogApplication.getApplication().getString(R.string.button_ok), android.R.drawable.ic_dialog_alert);

        }
        // The state moves only after the callbacks and dialog, so code they run still sees the
        // state from before this reply.
        transition(e);
    }

    @Override
    protected String doInBackground(String... params) {
        return submit(params);
    }

    /**
     * Runs on the main thread with doInBackground's return value, so callback and dialog calls
     * happen there.
     */
    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }
}
