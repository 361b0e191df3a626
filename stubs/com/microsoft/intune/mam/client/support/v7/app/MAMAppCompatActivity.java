// Stand-in for the Intune MAM SDK's MAMAppCompatActivity: hands the AppCompat activity lifecycle to the onMAM* methods.
package com.microsoft.intune.mam.client.support.v7.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

public class MAMAppCompatActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onMAMCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        onMAMResume();
    }

    @Override
    protected void onPostResume() {
        onMAMPostResume();
    }

    @Override
    protected void onPause() {
        onMAMPause();
    }

    @Override
    protected void onDestroy() {
        onMAMDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        onMAMNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        onMAMActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return onMAMPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
        onMAMUserLeaveHint();
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onMAMResume() {
        super.onResume();
    }

    public void onMAMPostResume() {
        super.onPostResume();
    }

    public void onMAMPause() {
        super.onPause();
    }

    public void onMAMDestroy() {
        super.onDestroy();
    }

    public void onMAMNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean onMAMPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public void onMAMUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
