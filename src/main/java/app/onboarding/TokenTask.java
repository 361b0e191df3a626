/*
 * Requests an onboarding token off the UI thread and reports through TokenCallback whether the
 * server accepted it. fetchToken POSTs the token, locale and device id to the token endpoint and
 * returns the body or a synthesized JSON error. handleTokenResponse treats only code 0 with status
 * 200 as success, asks the callback to show an error on any failure, and calls onTokenResult last
 * in every case.
 */
package app.onboarding;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;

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

import app.defect.AppLogger;

import app.registry.PersistedValue;

import json.JsonException;
import json.JsonObject;

import app.common.Constants;

public class TokenTask extends AsyncTask<String, Void, String> {
    private final AppLogger log = new AppLogger(Constants.ONBOARDING);
    private final TokenCallback callback;
    private final PersistedValue hostSetting = new PersistedValue("transportProvisioningHost", ProvisioningConfig.provisioningHost);

    public TokenTask(TokenCallback callback) {
        this.callback = callback;
    }

    //First part of the onboarding process, request the token from the server
    protected String fetchToken(String... urls) {
        String json     = null;
        // params must hold the token at index 0 and the device id at index 1.
        String token    = urls[0];
        String deviceId = urls[1];
        // pt joins the token and the locale code with "~~"; env is "dev" when
        // SessionUtils.isReady() is true and empty otherwise.
        String url      = String.format("https://%s/r/j/bootstrap/token?appid=%s&pt=%s~~%s&deviceid=%s&env=%s", hostSetting.get(), CogApplication.getAcornId(), token, SessionUtils.getLocaleCode(), deviceId, SessionUtils.isReady()?"dev":"");
        HttpsURLConnection connection;

        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-Aegis", LibraryLoader.getLibrary().getModel());
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // A 20-second read timeout; connection, timeout and read errors all reach the
            // IOException handler, which logs the full URL.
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

                while(true) {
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
            log.error(this, "unable to complete the token procedure at URL: " + url + " error: " + io.getMessage());
            try {
                // Failures become {"error": message, "code": -1}, which handleTokenResponse
                // reports as a communication error.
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
    protected void handleTokenResponse(String result) {
        // Starts from the generic request error, so a null or unparseable result still shows it;
        // ok stays false unless code is 0 and status is 200.
        String title       = CogApplication.getApplication().getString(R.string.provision_request_error_title);
        String description = CogApplication.getApplication().getString(R.string.provision_request_error_description);
        boolean ok = false;

        if(result != null) {
            try {
                JsonObject jsonObject = new JsonObject(result);
                int code = jsonObject.optInt("code");
                int s    = jsonObject.optInt("status");
                String sm = jsonObject.optString("msg");
                String lm = jsonObject.optString("error");
                String clientName = SessionUtils.getDeviceName();

                // Code 0 with status 200 is the only success; code 0 with any other status, say
                // 612, shows the generic provision error with the server's msg and that status.
                if(code == 0) {
                    if(s == 200) {
                        ok    = true;
                        title = null;
                    }
                    else {
                        title       = CogApplication.getApplication().getString(R.string.provision_error_title, clientName);
                        description = CogApplication.getApplication().getString(R.string.provision_error_description, sm, s);
                    }
                }
                else if(code != -1) {
                    title       = CogApplication.getApplication().getString(R.string.provision_registration_error_title_code);
                    description = CogApplication.getApplication().getString(R.string.provision_registration_error_description_code, clientName, code);
                }
                else {
                    title       = CogApplication.getApplication().getString(R.string.provision_communication_error_title);
                    description = CogApplication.getApplication().getString(R.string.provision_communication_error_description, lm);
                }
            } catch(JsonException jsonException) {
                log.error(this, "unable to parse json response: " + result);
            }
        }

        if(title != null) {
            callback.showError(title, description, android.R.drawable.ic_dialog_alert);
        }
            // onTokenResult runs after any showError in every case, including null or unparseable
            // results, so the callback always gets exactly one result.
            callback.onTokenResult(ok);
        }

    @Override
    protected  String doInBackground(String... params) {
        return fetchToken(params);
    }

    /**
     * Runs on the main thread, so both callback methods are called there.
     */
    @Override
    protected void onPostExecute(String result) {
        handleTokenResponse(result);
    }
}
