package com.evletor.ingamemessenger.core.server;

import java.util.BitSet;

/** One chunked upload in progress: total size, the bytes so far, start time. */
final class Upload {
	final int id;
	final byte[] data;
	final long started;
	private final BitSet filled = new BitSet();

	Upload(int id, int size, long started) {
		this.id = id;
		this.data = new byte[size];
		this.started = started;
	}

	/** Writes a chunk at its place. False if the id is wrong or the chunk doesn't fit. */
	boolean accept(int upload, int offset, byte[] piece) {
		// The offset and length are checked against the declared size, so a chunk can never grow
		// the buffer.
		if (upload != id || offset < 0 || offset > data.length - piece.length) return false;
		System.arraycopy(piece, 0, data, offset, piece.length);
		// filled marks the bytes written, so chunks may come in any order and a gap keeps the
		// upload incomplete.
		filled.set(offset, offset + piece.length);
		return true;
	}

	boolean complete() {
		return filled.nextClearBit(0) >= data.length;
	}
}
