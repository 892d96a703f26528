package com.evletor.ingamemessenger.core.hub;

import java.util.BitSet;

/**
 * Collects the pieces of one upload into a buffer of the announced size.
 */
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

    /** @return true if the piece belongs to this upload and fits, and was stored. */
    boolean accept(int upload, int offset, byte[] piece) {
        // The bound is checked as offset against size minus length, which can't overflow int.
        if (upload != id || offset < 0 || offset > data.length - piece.length) return false;
        System.arraycopy(piece, 0, data, offset, piece.length);
        // The written ranges are tracked, so pieces may come in any order and the upload is
        // complete only once no gap is left.
        filled.set(offset, offset + piece.length);
        return true;
    }

    boolean complete() {
        return filled.nextClearBit(0) >= data.length;
    }
}
