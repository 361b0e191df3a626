/*
 * Builds auth-proxy clients for the Api declared in b_2. The options object is only type-checked
 * as AuthProxyOptions, and then a new zzbe is created from the context, looper, settings and
 * callbacks.
 */
package app.sensors;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

final class f_2 extends com.google.android.gms.common.api.Api.AbstractClientBuilder {
        @Override
        public final com.google.android.gms.common.api.Api.Client buildClient(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings clientSettings, Object options, com.google.android.gms.common.api.internal.ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
            // Class.cast throws ClassCastException for any other type but accepts null, so a null
            // options value passes.
            com.google.android.gms.auth.api.AuthProxyOptions.class.cast(options);
            // options goes only to the cast check. The zzbe client always receives null in its place.
            return new com.google.android.gms.internal.auth.zzbe(context, looper, clientSettings, null, connectionCallbacks, connectionFailedListener);
        }
}
