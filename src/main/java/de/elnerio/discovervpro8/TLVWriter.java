/*
 * Builds byte buffers. write(TLVWriter, type) wraps another writer's bytes as one entry, with the
 * two-byte header that readTLV decodes.
 */
package de.elnerio.discovervpro8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TLVWriter extends ByteArrayOutputStream {

	public void write(TLVWriter w, int type) throws IOException {
		int len = w.size();
		write(type << 1 | len >> 8);
		write(len);
		w.writeTo(this);
	}
	
	public void writeASCII(String s) throws IOException {
		try {
			write(s.getBytes("ASCII"));
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}
}
