/*
 * Lazily created singleton that exposes the system Bluetooth adapter through the Transaction
 * interface. isRolledBack reports whether the adapter is on or turning on, isActive whether the
 * runtime permissions needed on the running Android level are granted, and commit asks the adapter
 * to enable. The adapter can be null on devices without Bluetooth, in which case isRolledBack
 * returns false and commit does nothing.
 */
package ble;

import app.store.Transaction;

import acorn.core.LibraryLoader;

import permission.PermissionUtil;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BluetoothAdapterWrapper
	implements app.store.Transaction
{
	/**
	 * Synchronized so concurrent first calls build a single instance; only the context from the
	 * first call is used, and later context arguments are ignored.
	 */
	public static synchronized Transaction getInstance(Context context)
	{
		if (INSTANCE == null)
		{
			INSTANCE = new BluetoothAdapterWrapper(context);
		}
		return INSTANCE;
	}

	private static BluetoothAdapterWrapper INSTANCE;
	private BluetoothAdapterWrapper(Context context)
	{
		mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	final android.bluetooth.BluetoothAdapter mAdapter;
	@Override
	public boolean isCommitted() { return true; }
	@Override
	public boolean isRolledBack()
	{
		if (mAdapter != null)
		{
			int state = mAdapter.getState();
			return state == BluetoothAdapter.STATE_TURNING_ON || state == BluetoothAdapter.STATE_ON;
		}
		return false;
	}
	@Override
	public boolean isActive()
	{
		// Level 28 and below need coarse location, 29 to 30 need BLUETOOTH plus fine location, and
		// 31 upward need BLUETOOTH_SCAN plus BLUETOOTH_CONNECT. Checks use the library's
		// application context, not the one given to getInstance.
		if (Build.VERSION.SDK_INT <= 28)
		{
			return PermissionUtil.checkPermission((Application) LibraryLoader.getLibrary().getContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
		}
		if (Build.VERSION.SDK_INT <= 30)
		{
			return PermissionUtil.checkPermission((Application) LibraryLoader.getLibrary().getContext(), "android.permission.BLUETOOTH") == PackageManager.PERMISSION_GRANTED
				&& PermissionUtil.checkPermission((Application) LibraryLoader.getLibrary().getContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
		}
		return PermissionUtil.checkPermission((Application) LibraryLoader.getLibrary().getContext(), "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED
			&& PermissionUtil.checkPermission((Application) LibraryLoader.getLibrary().getContext(), "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public boolean isReadOnly() { return true; }
	@Override
	public void commit()
	{
		if (mAdapter != null)
		{
			mAdapter.enable();
		}
	}
}
