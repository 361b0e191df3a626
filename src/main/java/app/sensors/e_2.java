package app.sensors;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import n3.i_2;

final class e_2 extends r3.a_2.a_3 {

    @Override
    public final r3.a_2.f_2 a(Context context, Looper looper, t3.e_2 clientSettings, Object options, r3.f_2.a_2 connectionCallbacks, r3.f_2.b_2 connectionFailedListener) {
        // options must be GoogleSignInOptions or null, since other types throw ClassCastException.
        // The other arguments pass through unchanged.
        return new i_2(context, looper, clientSettings, (GoogleSignInOptions) options, connectionCallbacks, connectionFailedListener);
    }
}
