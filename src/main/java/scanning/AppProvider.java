package scanning;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Beacon distance from signal strength: distance = c1 * (rssi / txPower)^c2 + c3, or
 * (rssi / txPower)^10 below a ratio of 1. The coefficients start at a general model; the table at
 * the url ({"models": [{"coefficient1", "coefficient2", "coefficient3", "model", "default"}]}) is
 * fetched once, on the first distance asked for, and its entry for this device model, else its
 * default entry, replaces them.
 */
public class AppProvider {
    private final String url;
    private volatile double[] coefficients = {0.42093, 6.9476, 0.54992};
    private boolean loading;

    public AppProvider(Object context, String url) {
        this.url = url;
    }

    /**
     * @return the distance in metres, or -1 for an unknown signal.
     */
    public float getDistance(int rssi, int txPower) {
        load();
        if (rssi == 0 || txPower == 0) {
            return -1.0f;
        }
        double ratio = (double) rssi / txPower;
        if (ratio < 1.0) {
            return (float) Math.pow(ratio, 10);
        }
        double[] c = coefficients;
        return (float) (c[0] * Math.pow(ratio, c[1]) + c[2]);
    }

    private synchronized void load() {
        if (loading) {
            return;
        }
        loading = true;
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
                JSONArray models = new JSONObject(out.toString("UTF-8")).getJSONArray("models");
                JSONObject chosen = null;
                for (int i = 0; i < models.length(); i++) {
                    JSONObject model = models.getJSONObject(i);
                    if (Build.MODEL.equalsIgnoreCase(model.optString("model"))
                            || (chosen == null && model.optBoolean("default"))) {
                        chosen = model;
                    }
                }
                if (chosen != null) {
                    coefficients = new double[] {chosen.getDouble("coefficient1"),
                            chosen.getDouble("coefficient2"), chosen.getDouble("coefficient3")};
                }
            } catch (Exception e) {
                // the general model stays
            }
        }, "beacon-distance-table").start();
    }
}
