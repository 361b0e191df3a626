package com.drarotec.policy.permissions;

import android.os.Bundle;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

/**
 * An Intent activity class that is enabled by the work profile, so that the
 * startup process (CogMainActivity) can tell if a profile owner is present.
 *
 */
public class CogProfileEnabled
    extends MAMAppCompatActivity
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void onMAMCreate(Bundle savedInstanceState)
    {
        // The activity only has to exist and resolve, so it closes at once without showing
        // anything.
        super.onMAMCreate(savedInstanceState);

        // close the intent component
        CogProfileEnabled.this.finish();
    }
}
