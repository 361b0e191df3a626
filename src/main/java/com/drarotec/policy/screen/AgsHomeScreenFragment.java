package com.drarotec.policy.screen;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import acorn.core.LibraryLoader;

import app.registry.PersistedValue;
import app.registry.RegistryListener;

import com.drarotec.policy.R;

/**
 * The home page: the state of the driving policy and of the drive, or the page the server or the
 * enrollment asks for (activation, activation required again, lapsed account, server error,
 * cover). The app page follows the registry's provisioned and driving states as they change.
 */
public class AgsHomeScreenFragment extends Fragment {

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
        provisionedState.addListener(new PageListener());
        drivingState.addListener(new PageListener());
        if (page == 0) {
            page = R.string.home_policy_active;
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
    }

    /** Shows the page again on the UI thread when a state it shows changes. */
    private class PageListener extends RegistryListener {
        @Override
        public void onNotify() {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> showPage());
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

    /** Keeps the server token the activation arrived with; no token leaves the stored one. */
    public void activateClient(String hash) {
        if (hash != null && !hash.isEmpty()) {
            serverToken.setString(hash).save();
        }
        requestActivation();
    }

    /** Until the device is provisioned the activation page shows; the app page follows once it is. */
    public void requestActivation() {
        if (provisionedState.isNonZero()) {
            loadAppPage();
        } else {
            loadActivationPage();
        }
    }
}
