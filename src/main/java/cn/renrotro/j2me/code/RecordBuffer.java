/*
 * Collects bytes in one in-memory buffer; every stream from openOutput writes into it, and
 * toByteArray copies everything written so far.
 */
package cn.renrotro.j2me.code;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Writes a record's bytes
public class RecordBuffer {

	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	DataOutputStream openOutput() {
		return new DataOutputStream(bytes);
	}

	byte[] toByteArray() {
		return bytes.toByteArray();
	}

	void release() throws IOException {
		bytes.close();
	}
}
