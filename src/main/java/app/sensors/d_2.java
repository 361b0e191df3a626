package app.sensors;

import H3.B_2;

import android.content.Context;
import android.os.Looper;

final class d_2 extends r3.a_2.a_3 {

    @Override
    public final r3.a_2.f_2 a(Context context, Looper looper, t3.e_2 clientSettings, Object options, r3.f_2.a_2 connectionCallbacks, r3.f_2.b_2 connectionFailedListener) {
        // options must be an a_2.a_3, or this cast throws ClassCastException.
        return new B_2(context, looper, clientSettings, (a_2.a_3) options, connectionCallbacks, connectionFailedListener);
    }
}
