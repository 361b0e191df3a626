package app.auth;

import android.os.IBinder;

/** The client side of the remote auth service, over its binder. */
public class AuthServiceProxy extends RemoteInterfaceBase {
    AuthServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
