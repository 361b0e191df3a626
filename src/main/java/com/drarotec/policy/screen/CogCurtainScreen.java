package com.drarotec.policy.screen;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotec.policy.R;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The curtain as a screen (curtain mode 1). The policy service raises it while the phone is blocked,
 * with the curtain text, a tile for each approved app and an entry for each number of the dial
 * filter; a tap hands the app or number to the policy. The approved apps come as a comma-separated
 * list of package or component names, the dial filter as the policy's JSON list.
 */
public class CogCurtainScreen extends MAMAppCompatActivity {
    private final ArrayList<AppItem> apps = new ArrayList<>();
    private final ArrayList<DialItem> numbers = new ArrayList<>();
    private TextView curtainText;
    private RecyclerView appList;
    private RecyclerView dialList;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppThemeDark);
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.curtain_screen);
        curtainText = findViewById(R.id.curtain_text);
        appList = findViewById(R.id.approved_apps);
        appList.setLayoutManager(new GridLayoutManager(this, 4));
        appList.setAdapter(new AppAdapter(apps));
        dialList = findViewById(R.id.dial_filter);
        dialList.setLayoutManager(new LinearLayoutManager(this));
        dialList.setAdapter(new DialAdapter(numbers));
        handleIntent(getIntent());
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.cogosense.action.FINISH_CURTAIN_SCREEN".equals(action)) {
            finish();
            return;
        }
        // The main screen runs the timed dialog and its cancel.
        if ("com.aegismobility.action.TIMED_USER".equals(action) || "com.aegismobility.action.CANCEL_TIMED_USER".equals(action)) {
            startActivity(new Intent(intent).setClass(this, CogMainActivity.class));
            return;
        }
        // Only a curtain start carries the text; the button actions leave the screen as it is.
        if (!intent.hasExtra("com.cogosense.extra.CURTAIN_SCREEN_TEXT")) {
            return;
        }
        String text = intent.getStringExtra("com.cogosense.extra.CURTAIN_SCREEN_TEXT");
        if (text != null) {
            curtainText.setText(text);
        }
        loadApps(intent.getStringExtra("com.cogosense.extra.APPROVED_ACTIONS"));
        loadNumbers(intent.getStringExtra("com.cogosense.extra.DIAL_FILTER"));
    }

    /** An app that is not installed gets no tile. */
    private void loadApps(String approved) {
        apps.clear();
        PackageManager pm = getPackageManager();
        for (String entry : approved == null ? new String[0] : approved.split(",")) {
            entry = entry.trim();
            ComponentName component = ComponentName.unflattenFromString(entry);
            try {
                ApplicationInfo info = pm.getApplicationInfo(component != null ? component.getPackageName() : entry, 0);
                apps.add(new AppItem(pm.getApplicationLabel(info).toString(), entry, pm.getApplicationIcon(info)));
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        appList.getAdapter().notifyDataSetChanged();
    }

    /** Entries are {"number": ..., "name": {"displayName": ...}}; a list that cannot be read shows no numbers. */
    private void loadNumbers(String filter) {
        numbers.clear();
        try {
            JSONArray entries = new JSONArray(filter == null ? "[]" : filter);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                JSONObject name = entry.optJSONObject("name");
                String number = entry.getString("number");
                numbers.add(new DialItem(name != null ? name.optString("displayName", number) : number, number, null));
            }
        } catch (JSONException e) {
            numbers.clear();
        }
        dialList.getAdapter().notifyDataSetChanged();
    }
}
