package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import s3.l_2;

import t3.e_2;
import t3.h_2;

public final class AuthClient extends h_2 {

	private final Bundle extras;

	public AuthClient(Context context, Looper looper, e_2 clientSettings, i3.c_2 settings,
			s3.e_2 failedListener, l_2 connectionCallbacks) {
		super(context, looper, 16, clientSettings, failedListener, connectionCallbacks);
		this.extras = new Bundle();
	}

	@Override
	protected final String D() {
		return "com.google.android.gms.auth.api.internal.IAuthService";
	}

	@Override
	protected final String E() {
		return "com.google.android.gms.auth.service.START";
	}

	@Override
	public final boolean S() {
		return true;
	}

	@Override
	public final int l() {
		return 12451000;
	}

	/**
	 * True only when b() is non-empty and e(i3.b_2.a) returns a non-empty result.
	 */
	@Override
	public final boolean o() {
		e_2 clientSettings = j0();
		return !TextUtils.isEmpty(clientSettings.b()) && !clientSettings.e(i3.b_2.a).isEmpty();
	}

	/**
	 * A null binder yields null. A local AuthServiceProxy found in the same process is reused; any
	 * other binder gets wrapped in a new proxy.
	 */
	@Override
	protected final IInterface r(IBinder binder) {
		if (binder == null) {
			return null;
		}
		IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
		if (iInterface instanceof AuthServiceProxy) {
			return (AuthServiceProxy) iInterface;
		}
		return new AuthServiceProxy(binder);
	}

	/**
	 * Returns the same Bundle on every call, empty unless a caller fills it.
	 */
	@Override
	protected final Bundle z() {
		return this.extras;
	}
}
