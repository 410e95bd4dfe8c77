// Stand-in for mono.android.TypeManager of the Xamarin/.NET for Android runtime (Mono.Android),
// which is not available to this build. There is no managed peer to activate, so Activate does nothing.
package mono.android;

public class TypeManager {
	public static void Activate (String typeName, String sig, Object instance, Object[] parameterList) {
	}
}
