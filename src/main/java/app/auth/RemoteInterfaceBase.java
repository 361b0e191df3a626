package app.auth;

import android.os.IBinder;
import android.os.IInterface;

/**
 * asBinder always returns the binder given at construction; descriptor is stored but never read
 * here.
 */
public abstract class RemoteInterfaceBase implements IInterface {
	private final IBinder binder;
	private final String descriptor;

	protected RemoteInterfaceBase(IBinder iBinder, String descriptor) {
		this.binder = iBinder;
		this.descriptor = descriptor;
	}

	@Override
	public final IBinder asBinder() {
		return this.binder;
	}
}
