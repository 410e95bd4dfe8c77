/*
 * Watches a path with Android's FileObserver and passes each event code and path to a native
 * handler on a managed peer. The target can be given as a File or as a path string, each with an
 * event mask.
 */
package fenleza;

public class MemoryStreamReader_DirectoryObserver
	extends android.os.FileObserver
	implements
		mono.android.IGCUserPeer
{

	public MemoryStreamReader_DirectoryObserver (java.io.File file, int mask)
	{
		super (file, mask);
		// The second string lists the managed constructor's parameter types for the File overload,
		// and the argument array carries file and the boxed mask in the same order.
		if (getClass () == MemoryStreamReader_DirectoryObserver.class)
			mono.android.TypeManager.Activate ("EdiabasLib.MemoryStreamReader+DirectoryObserver, EdiabasLib", "Java.IO.File, Mono.Android:Android.OS.FileObserverEvents, Mono.Android", this, new java.lang.Object[] { file, mask });
	}


	public MemoryStreamReader_DirectoryObserver (java.lang.String path, int mask)
	{
		super (path, mask);
		// Same as the File constructor, but the type list names a string parameter to match the
		// path argument.
		if (getClass () == MemoryStreamReader_DirectoryObserver.class)
			mono.android.TypeManager.Activate ("EdiabasLib.MemoryStreamReader+DirectoryObserver, EdiabasLib", "System.String, System.Private.CoreLib:Android.OS.FileObserverEvents, Mono.Android", this, new java.lang.Object[] { path, mask });
	}


	@Override
	public void onEvent (int event, java.lang.String path)
	{
		// The event code and path reach the native side unchanged.
		n_onEvent (event, path);
	}

	private native void n_onEvent (int event, java.lang.String path);

	/**
	 * Created on the first monodroidAddReference and left null until then.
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
