// Stand-in for mono.android.IGCUserPeer of the Xamarin/.NET for Android runtime (Mono.Android),
// which is not available to this build. Only the members the fenleza wrappers implement.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (java.lang.Object obj);
	void monodroidClearReferences ();
}
