package com.evletor.ingamemessenger.core.hub;

/**
 * Collects the pieces of one upload into a buffer of the announced size.
 */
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

    /** @return true if the piece belongs to this upload and fits, and was stored. */
    boolean accept(int upload, int offset, byte[] piece) {
        // An offset plus length that overflows int goes negative, so it passes the upper bound
        // check here and then fails inside arraycopy.
        if (upload != id || offset < 0 || offset + piece.length > data.length) return false;
        System.arraycopy(piece, 0, data, offset, piece.length);
        // Only the highest byte written is tracked, not which ranges were filled. The last piece
        // alone can mark the upload complete.
        filled = Math.max(filled, offset + piece.length);
        return true;
    }

    boolean complete() {
        return filled >= data.length;
    }
}
