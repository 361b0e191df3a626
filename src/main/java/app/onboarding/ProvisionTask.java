/*
 * Sends a signed provisioning request off the UI thread and reports the reply through
 * ProvisionCallback. The caller passes one query string fragment, which submit appends to the
 * submit URL. The path and query are signed with an HMAC keyed by a stored server token plus a
 * fresh per-request token, and any reply whose X-HMAC header differs from the HMAC of its body is
 * turned into an error. showResult then sorts the JSON by code and status as OnboardingTask does,
 * but touches no onboarding state.
 */
package app.onboarding;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;
import acorn.core.UuidGenerator;

import android.os.AsyncTask;

import com.drarotec.policy.R;
import com.drarotec.policy.application.CogApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.http2.ProvisioningConfig;

import app.util.Hmac;

import app.defect.AppLogger;

import app.registry.PersistedValue;

import json.JsonException;
import json.JsonObject;

import app.common.Constants;

public class ProvisionTask extends AsyncTask<String, Void, String> {
    private final AppLogger log = new AppLogger(Constants.ONBOARDING);
    private final ProvisionCallback callback;
    private final PersistedValue hostSetting = new PersistedValue("transportProvisioningHost", ProvisioningConfig.provisioningHost);

    public ProvisionTask(ProvisionCallback callback) {
        this.callback = callback;
    }

    /**
     * Appends the caller's fragment after a final '&' and signs uri.getPath() followed directly by
     * uri.getQuery() with key stoken + ctoken; path /r/j/bootstrap/submit and query appid=A&...
     * give the signed text /r/j/bootstrap/submitappid=A&... with no separator between them. ctoken
     * is sent in X-CTOKEN and the signature in X-HMAC.
     */
    private HttpsURLConnection openSubmitConnection(String payload, String stoken, String ctoken) throws IOException {
        String trackingId = SessionUtils.getTrackingId();
        String trackingIdParameter = !trackingId.equals("") ? String.format("", trackingId) : "";
        String clientPrefix = String.format("", SessionUtils.getClientPrefix());
        String url    = String.format("https://%s/r/j/bootstrap/submit?appid=%s&vendor_id=%s%s%s&%s", hostSetting.get(), CogApplication.getAcornId(), SessionUtils.getBundleId(), trackingIdParameter, clientPrefix, payload);
        URL uri       = new URL(url);
        String t      = uri.getPath() + "" + uri.getQuery();
        String secret = stoken + ctoken;
        String hmac   = Hmac.computeHmac(t, secret);

        HttpsURLConnection connection = (HttpsURLConnection) uri.openConnection();

        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-CTOKEN", ctoken);
        connection.setRequestProperty("X-HMAC", hmac);
        connection.setRequestProperty("X-Aegis", LibraryLoader.getLibrary().getModel());
        connection.setUseCaches(false);
        connection.setDoInput(true);

        return connection;
    }

    //Submit the provisioning request and return the data returned from the webserver
    protected String submit(String... urls) {
        String json = null;

        try {
            // The server token must already be stored under provisioningServerToken; when it is
            // empty no request is sent and the reply becomes a code -1 communication error.
            String stoken = new PersistedValue("provisioningServerToken", "").get();
            if(stoken.equals("")) {
                throw new IOException("the server integrity token is unavailable");
            }

            //Allows detecting message tampering
            String ctoken = UuidGenerator.generateUuidFormatted(false);
            // urls[0] is the query fragment, and ctoken is generated anew on each call, so the
            // HMAC key differs between requests.
            HttpsURLConnection connection = openSubmitConnection(urls[0], stoken, ctoken);

            connection.setReadTimeout(20000);
            connection.connect();

            int response = connection.getResponseCode();

            // 200 yields the body, read in 50-byte chunks and decoded as UTF-8 once complete; any
            // other status becomes {"code": status}.
            if(response == HttpURLConnection.HTTP_OK) {
                InputStream response_stream = connection.getInputStream();
                BufferedInputStream response_stream_buffer = new BufferedInputStream(response_stream);
                ByteArrayOutputStream byte_stream_buffer = new ByteArrayOutputStream();
                byte byte_buffer[] = new byte[50];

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

            //Read and validate hmac
            String ihmac = connection.getHeaderField("X-HMAC");
            // A missing signature header counts as a failure even when the reply was not 200.
            if(ihmac == null) {
                throw new IOException("the server did not provide a message integrity signature");
            }

            // The expected HMAC covers json, either the decoded body or the synthesized code
            // object, with the same key used for the request; any mismatch, even one character,
            // discards the body and yields a code -1 communication error.
            String ohmac = Hmac.computeHmac(json, stoken + ctoken);
            if(ohmac == null) {
                throw new IOException("local hmac generation failed");
            }

            if(!ohmac.equals(ihmac)) {
                throw new IOException("the integrity check failed, the server response has been tampered with");
            }
        }
        catch(IOException io) {
            // Every IOException above ends here, including those thrown for a missing server token
            // or a failed HMAC check, and becomes {"error": message, "code": -1}.
            log.error(this, "unable to complete the onboarding procedure at URL: " + urls[0] + " error: " + io.getMessage());

            try {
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
        // ok becomes true only when status 250 data is accepted by onProvisioned without a
        // JsonException; every failure callback receives ok while it is still false.
        String title       = CogApplication.getApplication().getString(R.string.provision_registration_error_title);
        String description = CogApplication.getApplication().getString(R.string.provision_registration_error_description);
        boolean ok = false;

        if(result != null) {
            try {
                JsonObject jsonObject = new JsonObject(result);
                int code = jsonObject.optInt("code");
                int s    = jsonObject.optInt("status");
                String sm = jsonObject.optString("msg");
                String lm = jsonObject.optString("error");
                String clientName = SessionUtils.getDeviceName();

                // Nonzero code is checked first, with -1 as a communication error and other values
                // as an HTTP status, then status 616, then the switch.
                if(code != 0) {
                    if(code != -1) {
                        title       = CogApplication.getApplication().getString(R.string.provision_registration_error_title_code);
                        description = CogApplication.getApplication().getString(R.string.provision_registration_error_description_code, clientName, code);
                    }
                    else {
                        title       = CogApplication.getApplication().getString(R.string.provision_communication_error_title);
                        description = CogApplication.getApplication().getString(R.string.provision_communication_error_description, lm);
                    }

                    callback.onProvisioned(ok, null);
                }
                else if(s == 616) {
                    title       = CogApplication.getApplication().getString(R.string.provision_subscription_error_title, clientName);
                    description = CogApplication.getApplication().getString(R.string.provision_subscription_error_description, sm, s);

                    callback.onProvisioned(ok, null);
                }
                else  {
                    switch(s) {
                        case 250:
                            JsonObject data = jsonObject.getJsonObject("data");
                            try {
                                callback.onProvisioned(true, data);
                                title = null;
                                ok = true;
                            } catch(JsonException jsonException) {
                                log.error(this, "unable to parse returned authentication info: " + jsonException.getMessage());
                                title       = CogApplication.getApplication().getString(R.string.provision_auth_info_error_title, clientName);
                                description = CogApplication.getApplication().getString(R.string.provision_auth_info_error_description);
                            }
                            break;

                        // Pending statuses go to onPending with no dialog and no onProvisioned
                        // call.
                        case 251:
                        case 252:
                            callback.onPending(s);
                            title = null;
                            break;

                        case 612:
                            title       = CogApplication.getApplication().getString(R.string.provision_not_registered_error_title, clientName);
                            description = CogApplication.getApplication().getString(R.string.provision_not_registered_error_description, sm, s);
                            callback.onProvisioned(ok, null);
                            break;

                        case 613:
                            title       = CogApplication.getApplication().getString(R.string.provision_expired_error_title, clientName);
                            description = CogApplication.getApplication().getString(R.string.provision_expired_error_description, sm, s);
                            callback.onProvisioned(ok, null);
                            break;

                        case 614:
                            title       = CogApplication.getApplication().getString(R.string.provision_suspended_error_title, clientName);
                            description = CogApplication.getApplication().getString(R.string.provision_suspended_error_description, sm, s);
                            callback.onProvisioned(ok, null);
                            break;

                        default:
                            title       = CogApplication.getApplication().getString(R.string.provision_error_title, clientName);
                            description = CogApplication.getApplication().getString(R.string.provision_error_description, sm, s);
                            callback.onProvisioned(ok, null);
                            break;
                    }
                }

            } catch(JsonException jsonException) {
                // An unparseable body shows the generic error dialog without calling the callback
                // first.
                log.error(this, "unable to parse json response: " + result);
            }
        }
        else {
            try {
                callback.onProvisioned(ok, null);
            } catch(JsonException jsonException) {
                log.error(this, "unable to parse json response: " + result);
            }
        }

        // ok is true only where title is cleared, so every dialog shown here carries result false
        // and needsFinish true.
        if(title != null) {
            callback.showDialog(ok, true, title, description, CogApplication.getApplication().getString(R.string.button_ok), android.R.drawable.ic_dialog_alert);
        }
    }

    /**
     * urls must hold at least one element, the query fragment.
     */
    @Override
    protected String doInBackground(String... urls) {
        return submit(urls);
    }

    /**
     * Runs on the main thread, so callback and dialog calls happen there.
     */
    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }
}
