package com.evletor.ingamemessenger.core.server;

/** One chunked upload in progress: total size, the bytes so far, start time. */
final class Upload {
	final int id;
	final byte[] data;
	final long started;
	private int filled;

	Upload(int id, int size, long started) {
		this.id = id;
		this.data = new byte[size];
		this.started = started;
	}

	/** Writes a chunk at its place. False if the id is wrong or the chunk doesn't fit. */
	boolean accept(int upload, int offset, byte[] piece) {
		// The offset and length are checked against the declared size, so a chunk can never grow
		// the buffer.
		if (upload != id || offset < 0 || offset + piece.length > data.length) return false;
		System.arraycopy(piece, 0, data, offset, piece.length);
		// filled is the furthest byte written, not a count of bytes. Chunks that leave a gap still
		// make the upload complete.
		filled = Math.max(filled, offset + piece.length);
		return true;
	}

	boolean complete() {
		return filled >= data.length;
	}
}
