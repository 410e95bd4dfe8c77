/*
 * Passes each broadcast intent this receiver gets, with its context, straight to a native handler
 * on a managed peer. It holds references added through monodroidAddReference in a list that is
 * created lazily and cleared on request.
 */
package fenleza;

public class EdBluetoothInterface_Receiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{

	public EdBluetoothInterface_Receiver ()
	{
		super ();
		// Activate runs only for this exact class, not for a subclass.
		if (getClass () == EdBluetoothInterface_Receiver.class)
			mono.android.TypeManager.Activate ("EdiabasLib.EdBluetoothInterface+Receiver, EdiabasLib", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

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
