package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.AuthProxyOptions;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class AuthClient extends GmsClient<IInterface> {

	private final Bundle extras;

	public AuthClient(Context context, Looper looper, ClientSettings clientSettings, AuthProxyOptions settings,
			ConnectionCallbacks failedListener, OnConnectionFailedListener connectionCallbacks) {
		super(context, looper, 16, clientSettings, failedListener, connectionCallbacks);
		this.extras = new Bundle();
	}

	@Override
	protected final String getServiceDescriptor() {
		return "com.google.android.gms.auth.api.internal.IAuthService";
	}

	@Override
	protected final String getStartServiceAction() {
		return "com.google.android.gms.auth.service.START";
	}

	@Override
	public final boolean usesClientTelemetry() {
		return true;
	}

	@Override
	public final int getMinApkVersion() {
		return 12451000;
	}

	/**
	 * True only when the account name is non-empty and the proxy API has applicable scopes.
	 */
	@Override
	public final boolean requiresSignIn() {
		ClientSettings clientSettings = getClientSettings();
		return !TextUtils.isEmpty(clientSettings.getAccountName()) && !clientSettings.getApplicableScopes(Auth.PROXY_API).isEmpty();
	}

	/**
	 * A null binder yields null. A local AuthServiceProxy found in the same process is reused; any
	 * other binder gets wrapped in a new proxy.
	 */
	@Override
	protected final IInterface createServiceInterface(IBinder binder) {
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
	protected final Bundle getGetServiceRequestExtraArgs() {
		return this.extras;
	}
}
