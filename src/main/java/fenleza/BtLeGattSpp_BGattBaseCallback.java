/*
 * Routes four GATT events from the Android Bluetooth stack to native handlers on a managed peer:
 * connection state changes, service discovery, characteristic writes and descriptor writes. Each
 * override passes its arguments unchanged, and status codes and states are left for the native
 * side to interpret. The two subclasses inherit these four events and add read and change
 * handlers.
 */
package fenleza;

public class BtLeGattSpp_BGattBaseCallback
	extends android.bluetooth.BluetoothGattCallback
	implements
		mono.android.IGCUserPeer
{

	public BtLeGattSpp_BGattBaseCallback ()
	{
		super ();
		// BGatt1Callback and BGatt2Callback reach this constructor through super(); getClass()
		// then returns the subclass, so activation is skipped here and done only by the subclass
		// constructor.
		if (getClass () == BtLeGattSpp_BGattBaseCallback.class)
			mono.android.TypeManager.Activate ("EdiabasLib.BtLeGattSpp+BGattBaseCallback, EdiabasLib", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onConnectionStateChange (android.bluetooth.BluetoothGatt gatt, int status, int newState)
	{
		// status and newState are the raw integers from the stack; no check happens on the Java
		// side.
		n_onConnectionStateChange (gatt, status, newState);
	}

	private native void n_onConnectionStateChange (android.bluetooth.BluetoothGatt gatt, int status, int newState);


	@Override
	public void onServicesDiscovered (android.bluetooth.BluetoothGatt gatt, int status)
	{
		n_onServicesDiscovered (gatt, status);
	}

	private native void n_onServicesDiscovered (android.bluetooth.BluetoothGatt gatt, int status);


	@Override
	public void onCharacteristicWrite (android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic, int status)
	{
		n_onCharacteristicWrite (gatt, characteristic, status);
	}

	private native void n_onCharacteristicWrite (android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic, int status);


	@Override
	public void onDescriptorWrite (android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattDescriptor descriptor, int status)
	{
		n_onDescriptorWrite (gatt, descriptor, status);
	}

	private native void n_onDescriptorWrite (android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattDescriptor descriptor, int status);

	/**
	 * Lazily created on the first monodroidAddReference; until then it stays null, which
	 * monodroidClearReferences allows for.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
