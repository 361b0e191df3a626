package app.sensors;

import android.content.Context;
import android.os.Looper;

import s3.l_2;

final class f_2 extends r3.a_2.a_3 {
        @Override
        public final r3.a_2.f_2 b(Context context, Looper looper, t3.e_2 clientSettings, Object options, s3.e_2 connectionCallbacks, l_2 connectionFailedListener) {
            android.support.v4.media.session.b_2.a(options);
            // options goes only to b_2.a. The G3.b_2 client always receives null in its place.
            return new G3.b_2(context, looper, clientSettings, null, connectionCallbacks, connectionFailedListener);
        }
}
