/*
 * Stand-in for JSR-184 M3G in this project: it does not parse real M3G art. It reads the resource
 * and accepts only a blank placeholder (the 12-byte M3G file identifier and nothing after it),
 * for which it returns a fresh { blank node, blank Camera }: the blank node (a Mesh that is also
 * a Group) makes up the children, userIDs and appearances asked of it. Anything else: IOException.
 * Names are read from the MIDlet's jar, through the class loader of the class that calls load.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
	private static final byte[] IDENTIFIER = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB,
			0x0D, 0x0A, 0x1A, 0x0A };

	/**
	 * Only jar resource names work; M3G also takes URIs.
	 */
	public static Object3D[] load(String name) throws IOException {
		InputStream in = new Caller().get().getResourceAsStream(name);
		if (in == null)
			throw new IOException(name);
		byte[] b = new byte[13];
		int n = 0, r;
		try {
			while (n < b.length && (r = in.read(b, n, b.length - n)) > 0)
				n += r;
		} finally {
			in.close();
		}
		boolean blank = n == 12;
		for (int i = 0; i < 12; i++)
			blank &= b[i] == IDENTIFIER[i];
		if (!blank)
			throw new IOException(name.concat(": not a blank placeholder"));
		return new Object3D[] { Mesh.blank(), new Camera() };
	}

	// The class that called load, whose class loader holds the MIDlet's resources
	private static class Caller extends SecurityManager {
		Class get() {
			return getClassContext()[2];
		}
	}
}
