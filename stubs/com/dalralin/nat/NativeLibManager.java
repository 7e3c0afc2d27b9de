// Stand-in for the server's native disk library, a device layer that no registry serves: there is
// no native code to load, since NativeDisk reads volumes in plain Java (java.nio.file.FileStore).
package com.dalralin.nat;

public class NativeLibManager {
	public static void load() throws NativeException {
	}
}
