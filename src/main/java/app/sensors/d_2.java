/*
 * Builds credentials API clients by delegating to the builder returned by
 * Auth.CREDENTIALS_API.zaa(). The options are cast to AuthCredentialsOptions, while the context,
 * looper, settings and callbacks pass through unchanged, and the resulting client is cast back to
 * Api.Client.
 */
package app.sensors;

import android.content.Context;
import android.os.Looper;

final class d_2 extends com.google.android.gms.common.api.Api.AbstractClientBuilder {

    /**
     * Each call asks that builder again, so whatever client it produces is what the caller gets.
     */
    @Override
    public final com.google.android.gms.common.api.Api.Client buildClient(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings clientSettings, Object options, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // options must be an Auth.AuthCredentialsOptions, or this cast throws ClassCastException.
        return (com.google.android.gms.common.api.Api.Client) com.google.android.gms.auth.api.Auth.CREDENTIALS_API.zaa().buildClient(context, looper, clientSettings, (com.google.android.gms.auth.api.Auth.AuthCredentialsOptions) options, connectionCallbacks, connectionFailedListener);
    }
}
