/*
 * Wraps a record's byte array in a DataInputStream read from its start.
 */
package cn.renrotro.j2me.code;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

// Reads a record's bytes
public class Assets {

	DataInputStream openInput(byte[] data) {
		return new DataInputStream(new ByteArrayInputStream(data));
	}
}
