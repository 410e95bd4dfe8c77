/*
 * Forwards characteristic reads and change notifications to native handlers on a managed peer. It
 * uses the handler forms whose value arrives as its own byte[] argument beside the characteristic.
 * Connection, discovery and write events are inherited from the base callback.
 */
package fenleza;

public class BtLeGattSpp_BGatt2Callback
	extends BtLeGattSpp_BGattBaseCallback
	implements
		mono.android.IGCUserPeer
{

	public BtLeGattSpp_BGatt2Callback ()
	{
		super ();
		// The exact-class check keeps activation to this type alone when a subclass constructor
		// runs.
		if (getClass () == BtLeGattSpp_BGatt2Callback.class)
			mono.android.TypeManager.Activate ("EdiabasLib.BtLeGattSpp+BGatt2Callback, EdiabasLib", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCharacteristicRead (android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic, byte[] value, int status)
	{
		// The value array and status pass through unchanged, so the native side reads the payload
		// from value rather than from the characteristic.
		n_onCharacteristicRead (gatt, characteristic, value, status);
	}

	private native void n_onCharacteristicRead (android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic, byte[] value, int status);


	@Override
	public void onCharacteristicChanged (android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic, byte[] value)
	{
		n_onCharacteristicChanged (gatt, characteristic, value);
	}

	private native void n_onCharacteristicChanged (android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic, byte[] value);

	/**
	 * Lazily created list that holds references added through monodroidAddReference so they stay
	 * reachable while this peer lives.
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
