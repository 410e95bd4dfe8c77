/*
 * Forwards two GATT events, characteristic reads and characteristic change notifications in the
 * form without a separate value array, to native handlers on a managed peer object. Connection,
 * discovery and write events come from the base callback it extends.
 */
package fenleza;

public class BtLeGattSpp_BGatt1Callback
	extends BtLeGattSpp_BGattBaseCallback
	implements
		mono.android.IGCUserPeer
{

	public BtLeGattSpp_BGatt1Callback ()
	{
		super ();
		// Runs Activate only when this exact class is instantiated, so a subclass constructor
		// calling super() does not activate the peer under the wrong type.
		if (getClass () == BtLeGattSpp_BGatt1Callback.class)
			mono.android.TypeManager.Activate ("EdiabasLib.BtLeGattSpp+BGatt1Callback, EdiabasLib", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCharacteristicRead (android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic, int status)
	{
		n_onCharacteristicRead (gatt, characteristic, status);
	}

	private native void n_onCharacteristicRead (android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic, int status);


	@Override
	public void onCharacteristicChanged (android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic)
	{
		n_onCharacteristicChanged (gatt, characteristic);
	}

	private native void n_onCharacteristicChanged (android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic);

	/**
	 * Keeps objects added through monodroidAddReference reachable from Java while this peer lives;
	 * created lazily on the first add.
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
		// Null when nothing was ever added, since the list only exists after the first add.
		if (refList != null)
			refList.clear ();
	}
}
