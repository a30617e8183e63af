/*
 * Reads bytes from a bounded window of a shared array, moving a cursor from start to end. readTLV
 * carves out one entry as a child parser over the same array and moves this parser past it, so
 * nested entries are read without copying. The read methods throw EOFException past the end, and
 * ensureEnd rejects leftover bytes.
 */
package de.elnerio.discovervpro8;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TLVParser {

	private final byte[] arr;
	private final int end;
	private final int type;
	private int ptr;

	public TLVParser(byte[] arr, int start, int end) {
		this(arr, start, end, -1);
	}

	private TLVParser(byte[] arr, int start, int end, int type) {
		this.arr = arr;
		this.end = end;
		this.ptr = start;
		this.type = type;
	}


	public int getType() {
		return type;
	}

	public int getRemaining() {
		return end - ptr;
	}

	public void ensureEnd() throws IOException {
		if (ptr != end) throw new IOException("Extra data");
	}

	public int read() throws EOFException {
		if (ptr >= end) throw new EOFException();
		return arr[ptr++] & 0xff;
	}

	public byte[] readAll() {
		byte[] b = new byte[getRemaining()];
		System.arraycopy(arr, ptr, b, 0, b.length);
		ptr = end;
		return b;
	}

	public byte[] readBytes(int len) throws EOFException {
		if (getRemaining() < len) throw new EOFException();
		byte[] b = new byte[len];
		System.arraycopy(arr, ptr, b, 0, len);
		ptr += len;
		return b;
	}

	public String readAsASCII() {
		try {
			String str = new String(arr, ptr, end - ptr, "ASCII");
			ptr = end;
			return str;
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}


	public TLVParser readTLV() throws EOFException {
		int remaining = getRemaining();
		if (remaining < 2) throw new EOFException();
		int subStart = ptr;
		int b0 = arr[subStart++] & 0xff;
		int b1 = arr[subStart++] & 0xff;
		// 7-bit type, 9-bit length
		int len = ((b0 & 1) << 8) | b1;
		int type = b0 >> 1;
		// An entry longer than the remaining bytes throws before the cursor moves.
		if (len > remaining - 2) throw new EOFException();
		this.ptr = subStart + len;
		return new TLVParser(arr, subStart, subStart + len, type);
	}

}
