package com.drarotec.policy.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;

import app.onboarding.OnboardingTask;
import app.onboarding.ProvisionCallback;
import app.onboarding.ProvisionTask;
import app.onboarding.TokenCallback;
import app.onboarding.TokenTask;
import app.registry.Registry;

import app.registry.PersistedValue;
import app.registry.RegistryListener;

import com.drarotec.policy.R;
import com.drarotec.policy.onboard.CogAppOnboard;

import json.JsonException;
import json.JsonObject;

/**
 * The home page: the state of the driving policy and of the drive, or the page the server or the
 * enrollment asks for (activation, activation required again, lapsed account, server error,
 * cover). The app page follows the registry's provisioned and driving states as they change; the
 * activation pages lead to the enrollment chooser, and the activation page gives way to the app page
 * once the device is provisioned.
 */
public class AgsHomeScreenFragment extends Fragment implements TokenCallback, ProvisionCallback {

    /** What the main screen hears from its pages. */
    public interface HomeScreenListener {
        void onFragmentReady();

        void onAdminEnabled();

        void onAdminDisabled();

        void onRefresh();
    }

    private final PersistedValue provisionedState = new PersistedValue("provisionedState", 0);
    private final PersistedValue drivingState = new PersistedValue("drivingState", 0);
    private final PersistedValue serverToken = new PersistedValue("provisioningServerToken", "");

    private TextView titleText;
    private TextView messageText;
    private TextView driveText;
    private View enrollButton;
    private int page;
    private boolean cover;

    public static AgsHomeScreenFragment newInstance() {
        AgsHomeScreenFragment fragment = new AgsHomeScreenFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        titleText = view.findViewById(R.id.home_title);
        messageText = view.findViewById(R.id.home_message);
        driveText = view.findViewById(R.id.home_drive_state);
        enrollButton = view.findViewById(R.id.home_enroll);
        enrollButton.setOnClickListener(v -> startActivity(new Intent(getActivity(), CogAppOnboard.class)));
        provisionedState.addListener(new PageListener());
        drivingState.addListener(new PageListener());
        if (page == 0) {
            page = provisionedState.isNonZero() ? R.string.home_policy_active : R.string.home_activation;
        }
        showPage();
        if (getActivity() instanceof HomeScreenListener) {
            HomeScreenListener listener = (HomeScreenListener) getActivity();
            listener.onFragmentReady();
            // The admin portal is the teamsafer app's; its page joins the pager once the home page is up.
            if ("teamsafer".equals(LibraryLoader.getLibrary().getLocale())) {
                view.post(listener::onAdminEnabled);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        provisionedState.removeListeners();
        drivingState.removeListeners();
        titleText = null;
        super.onDestroyView();
    }

    private void showPage() {
        if (titleText == null) {
            return;
        }
        boolean appPage = page == R.string.home_policy_active;
        if (appPage) {
            titleText.setText(provisionedState.isNonZero() ? R.string.home_policy_active : R.string.home_policy_inactive);
        } else {
            titleText.setText(page);
        }
        messageText.setText(cover ? R.string.home_cover : R.string.home_message);
        int drive = drivingState.getInt();
        driveText.setText(drive == 1 ? R.string.home_driving : drive == 2 ? R.string.home_not_driving : R.string.home_drive_unknown);
        driveText.setVisibility(appPage ? View.VISIBLE : View.GONE);
        enrollButton.setVisibility(page == R.string.home_activation || page == R.string.home_require_activation ? View.VISIBLE : View.GONE);
    }

    /** Shows the page again on the UI thread when a state it shows changes. */
    private class PageListener extends RegistryListener {
        @Override
        public void onNotify() {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    if (page == R.string.home_activation && provisionedState.isNonZero()) {
                        page = R.string.home_policy_active;
                    }
                    showPage();
                });
            }
        }
    }

    private void load(int pageText) {
        page = pageText;
        cover = false;
        showPage();
    }

    public void loadAppPage() {
        load(R.string.home_policy_active);
    }

    public void loadActivationPage() {
        load(R.string.home_activation);
    }

    public void loadRequireActivationPage() {
        load(R.string.home_require_activation);
    }

    public void loadBadCreditPage() {
        load(R.string.home_bad_credit);
    }

    public void loadServerErrorPage() {
        load(R.string.home_server_error);
    }

    /** The cover over the app page, shown until the next page is loaded. */
    public void loadCoverPage(boolean animate) {
        page = R.string.home_policy_active;
        cover = true;
        showPage();
    }

    /**
     * Links into the app: "reload" shows the app page, "onboard" the activation page and
     * "activate" activates with the link's token. Other links change nothing.
     */
    public void handleUri(Uri uri, String topic) {
        String host = uri.getHost();
        if ("reload".equals(host)) {
            loadAppPage();
        } else if ("onboard".equals(host)) {
            loadActivationPage();
        } else if ("activate".equals(host)) {
            activateClient(uri.getQueryParameter("token"));
        }
    }

    /**
     * Keeps the server token the activation arrived with; no token leaves the stored one. With a
     * token, an enrollment not yet provisioned is submitted again, signed with that token.
     */
    public void activateClient(String hash) {
        if (hash != null && !hash.isEmpty()) {
            serverToken.setString(hash).save();
            if (!provisionedState.isNonZero()) {
                new ProvisionTask(this).execute("token=" + enrollmentToken());
                return;
            }
        }
        requestActivation();
    }

    /**
     * Until the device is provisioned the activation page shows, and the enrollment token that a
     * wizard stored (an invitation's token, else the code) goes to the server; the app page follows
     * once it is provisioned.
     */
    public void requestActivation() {
        if (provisionedState.isNonZero()) {
            loadAppPage();
        } else {
            loadActivationPage();
            if (!enrollmentToken().isEmpty()) {
                new TokenTask(this).execute(enrollmentToken(), deviceId());
            }
        }
    }

    private static String enrollmentToken() {
        String token = Registry.getInstance().getString("token");
        if (SessionUtils.isNullOrEmpty(token)) {
            token = Registry.getInstance().getString("code");
        }
        return token == null ? "" : token;
    }

    private static String deviceId() {
        String deviceId = Registry.getInstance().getString("deviceid");
        return deviceId == null ? "" : deviceId;
    }

    /** The server knows the token: the enrollment is submitted, once at a time. */
    @Override
    public void onTokenResult(boolean ok) {
        if (ok && OnboardingTask.start()) {
            new OnboardingTask(this).execute(enrollmentToken(), deviceId());
        }
    }

    /**
     * The account the server enrolled is kept, its server token also as the one that signs the
     * first registration, and the device is provisioned.
     */
    @Override
    public void onProvisioned(boolean ok, JsonObject data) throws JsonException {
        if (ok) {
            SessionUtils.saveAccount(data.getString("bai"), data.getString("email"), data.getString("token"));
            serverToken.setString(data.getString("token")).save();
            SessionUtils.markProvisioned();
        }
    }

    /** The server holds the enrollment until it is confirmed: the activation page stays. */
    @Override
    public void onPending(int status) {
        loadActivationPage();
    }

    @Override
    public void showDialog(boolean result, boolean needsFinish, String title, String message, String buttonText, int iconId) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setIcon(iconId)
                    .setPositiveButton(buttonText, (dialog, which) -> {
                        if (needsFinish) {
                            activity.finish();
                        }
                    }).show();
        }
    }

    @Override
    public void showError(String title, String description, int iconId) {
        showDialog(false, false, title, description, getString(android.R.string.ok), iconId);
    }
}
