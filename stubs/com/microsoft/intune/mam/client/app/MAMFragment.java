// Stand-in for the Intune MAM SDK's MAMFragment: hands the (framework) fragment lifecycle to the onMAM* methods.
package com.microsoft.intune.mam.client.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Each lifecycle callback goes straight through its onMAM* method to Fragment's own, with no
 * app-protection policy applied in between, unlike the Intune SDK.
 */
public class MAMFragment extends Fragment {
    @Override
    public void onAttach(Activity activity) {
        onMAMAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        onMAMCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onMAMCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        onMAMActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        onMAMViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        onMAMStart();
    }

    @Override
    public void onResume() {
        onMAMResume();
    }

    @Override
    public void onPause() {
        onMAMPause();
    }

    @Override
    public void onStop() {
        onMAMStop();
    }

    @Override
    public void onDestroyView() {
        onMAMDestroyView();
    }

    @Override
    public void onDestroy() {
        onMAMDestroy();
    }

    @Override
    public void onDetach() {
        onMAMDetach();
    }

    public void onMAMAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onMAMActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onMAMViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public void onMAMStart() {
        super.onStart();
    }

    public void onMAMResume() {
        super.onResume();
    }

    public void onMAMPause() {
        super.onPause();
    }

    public void onMAMStop() {
        super.onStop();
    }

    public void onMAMDestroyView() {
        super.onDestroyView();
    }

    public void onMAMDestroy() {
        super.onDestroy();
    }

    public void onMAMDetach() {
        super.onDetach();
    }
}
