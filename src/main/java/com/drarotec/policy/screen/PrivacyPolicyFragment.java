/*
 * Shows a privacy policy web page inside the app and serves as a submittable step in a flow. The
 * URL comes from arguments set by newInstance. onCreateView sets up the web view, and onResume
 * loads the page. Pull-to-refresh reloads the page, and the spinner stops when loading finishes.
 * Links tapped in the page open in an external app instead of in the web view. The up arrow is
 * enabled in onCreateView and disabled again by submit.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.R;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class PrivacyPolicyFragment extends Fragment implements Submittable {

    private String policyUrl = null;

    private WebView webView;
    private SwipeRefreshLayout refreshLayout;

    public PrivacyPolicyFragment() {
    }

    public static PrivacyPolicyFragment newInstance(String url) {
        PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
        Bundle args = new Bundle();
        args.putString("privacy-policy-url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // policyUrl stays null without arguments, and onResume still passes it to loadUrl.
            policyUrl = getArguments().getString("privacy-policy-url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_privacy_policy,
                container, false);

        refreshLayout = rootView.findViewById(R.id.pullToRefresh);
        webView = rootView.findViewById(R.id.webview);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Clears the pull-to-refresh spinner after the first load as well as after each
                // reload.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);



            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the web view from following the link, and the URL is given
                // to whatever app handles ACTION_VIEW. This string overload is the one older
                // platform versions call.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same handling for the request-based overload that newer platform versions call.
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                view.getContext().startActivity(intent);
                return true;

            }
        });

        // webView and refreshLayout are fields because this listener, the web view client and
        // onResume use them after onCreateView returns.
        refreshLayout.setOnRefreshListener(() -> webView.reload());

        ActionBar actionBar = ((AppCompatActivity)requireActivity())
                .getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading here rather than in onCreateView fetches the policy again each time the fragment
        // returns to the foreground.
        webView.loadUrl(policyUrl);

    }

    @Override
    public boolean submit() {
        // Undoes the up arrow enabled in onCreateView. The method returns true on every call, so
        // this step never blocks the flow.
        ActionBar actionBar = ((AppCompatActivity)requireActivity())
                .getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        return true;
    }

}
