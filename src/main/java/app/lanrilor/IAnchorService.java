/*
 * Defines a binder interface of thirteen calls and the code that carries them between processes. A
 * caller turns an IBinder into the interface with asInterface. A Proxy then packs each call into a
 * Parcel under the interface token and the call's number (1 to 13, in declaration order),
 * transacts it and reads the reply. On the serving side, onTransact checks the token, runs the
 * matching abstract method of the subclass and writes its result into the reply. Both sides must
 * agree on the numbering and on the order of every write and read, since a parcel carries no field
 * names.
 */
package app.lanrilor;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * The binder interface of the LanriLor agent's SDK service (action com.lanrilor.sdk.ILanriLorSDKService).
 * Its stub answers in the agent's process and its proxy calls it from the app's.
 */
public interface IAnchorService extends IInterface {
    /**
     * Written as the interface token ahead of each call's arguments and checked by
     * enforceInterface on the serving side, so both processes must use the same string.
     */
    String DESCRIPTOR = "com.lanrilor.sdk.ILanriLorSDKService";

    int getVersion() throws RemoteException;

    void registerClientPackage(String packageName) throws RemoteException;

    int getEnrollmentStatus() throws RemoteException;

    /**
     * The descriptor travels behind a presence flag, so a null argument is sent as flag 0 and
     * arrives as null.
     */
    int uploadLogs(ParcelFileDescriptor logs) throws RemoteException;

    String getDeviceInfo() throws RemoteException;

    String getConfiguration() throws RemoteException;

    Bundle getSdkBundle() throws RemoteException;

    String getAppInfo() throws RemoteException;

    String getSdkSettings() throws RemoteException;

    String getSdkProfile() throws RemoteException;

    int checkAction(String action) throws RemoteException;

    boolean isFeatureEnabled() throws RemoteException;

    int sendDiagnosticData(String data) throws RemoteException;

    abstract class AnchorServiceStub extends Binder implements IAnchorService {
        public AnchorServiceStub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface return it directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The service itself when it runs in this process, otherwise a proxy that calls across. */
        public static IAnchorService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IAnchorService ? (IAnchorService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside 1 to 13 go to Binder's own handling, which answers the system's
            // standard transactions and returns false for the rest.
            if (code < 1 || code > 13) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // The no-exception header goes ahead of any result because Proxy.call reads it with
            // readException before it reads the result.
            reply.writeNoException();
            switch (code) {
                case 1: reply.writeInt(getVersion()); break;
                case 2: registerClientPackage(data.readString()); break;
                case 3: reply.writeInt(getEnrollmentStatus()); break;
                // Reads the presence flag that Proxy.call writes: nonzero means a
                // ParcelFileDescriptor follows, and zero passes null.
                case 4: reply.writeInt(uploadLogs(data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null)); break;
                case 5: reply.writeString(getDeviceInfo()); break;
                case 6: reply.writeString(getConfiguration()); break;
                case 7: reply.writeBundle(getSdkBundle()); break;
                case 8: reply.writeString(getAppInfo()); break;
                case 9: reply.writeString(getSdkSettings()); break;
                case 10: reply.writeString(getSdkProfile()); break;
                case 11: reply.writeInt(checkAction(data.readString())); break;
                // The boolean crosses as 1 or 0, since the proxy reads it back as an int.
                case 12: reply.writeInt(isFeatureEnabled() ? 1 : 0); break;
                // After the range check above, only code 13 can reach this branch.
                default: reply.writeInt(sendDiagnosticData(data.readString())); break;
            }
            return true;
        }

        private static class Proxy implements IAnchorService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call with its argument and returns the reply, which the caller reads and recycles. */
            private Parcel call(int code, String argument, ParcelFileDescriptor logs) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only codes 2, 4, 11 and 13 carry an argument, and each is written in the
                    // same order that onTransact reads it back.
                    if (code == 4) {
                        data.writeInt(logs != null ? 1 : 0);
                        if (logs != null) {
                            logs.writeToParcel(data, 0);
                        }
                    } else if (code == 2 || code == 11 || code == 13) {
                        data.writeString(argument);
                    }
                    // Flags 0 makes the call synchronous, so the reply is filled by the time
                    // transact returns.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the serving side wrote into the reply header, so
                    // a remote failure reaches the caller as an exception here.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here because the caller never receives it;
                    // on success it passes to the caller, who must recycle it.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled on both paths, since nothing reads it after
                    // transact.
                    data.recycle();
                }
            }

            private int callInt(int code, String argument) throws RemoteException {
                Parcel reply = call(code, argument, null);
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            private String callString(int code) throws RemoteException {
                Parcel reply = call(code, null, null);
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override public int getVersion() throws RemoteException { return callInt(1, null); }

            /**
             * This call has no result to read, so the reply is recycled at once.
             */
            @Override public void registerClientPackage(String packageName) throws RemoteException { call(2, packageName, null).recycle(); }

            @Override public int getEnrollmentStatus() throws RemoteException { return callInt(3, null); }

            @Override
            public int uploadLogs(ParcelFileDescriptor logs) throws RemoteException {
                Parcel reply = call(4, null, logs);
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override public String getDeviceInfo() throws RemoteException { return callString(5); }

            @Override public String getConfiguration() throws RemoteException { return callString(6); }

            @Override
            public Bundle getSdkBundle() throws RemoteException {
                Parcel reply = call(7, null, null);
                // The class loader lets the bundle rebuild any parcelable values it holds.
                Bundle result = reply.readBundle(getClass().getClassLoader());
                reply.recycle();
                return result;
            }

            @Override public String getAppInfo() throws RemoteException { return callString(8); }

            @Override public String getSdkSettings() throws RemoteException { return callString(9); }

            @Override public String getSdkProfile() throws RemoteException { return callString(10); }

            @Override public int checkAction(String action) throws RemoteException { return callInt(11, action); }

            /**
             * Any nonzero reply counts as enabled, which matches the 1 or 0 that onTransact
             * writes.
             */
            @Override public boolean isFeatureEnabled() throws RemoteException { return callInt(12, null) != 0; }

            @Override public int sendDiagnosticData(String data) throws RemoteException { return callInt(13, data); }
        }
    }
}
