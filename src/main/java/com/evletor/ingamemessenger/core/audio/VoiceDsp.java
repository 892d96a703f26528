package com.evletor.ingamemessenger.core.audio;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure PCM maths for voice messages: level metering (recording gates and the waveform) and speech-preserving time
 * stretch (WSOLA). Free of any audio I/O.
 */
public final class VoiceDsp {
    /** Resolution of the waveform carried on the wire. */
    public static final int BARS = 48;

    private VoiceDsp() {
    }

    /** 16-bit frame to RMS in 0..1 (full scale = 1). */
    public static float rms(short[] pcm) {
        double sum = 0;
        for (short v : pcm) sum += (double) v * v;
        // Dividing by 32768 maps full scale to 1; an empty frame reads as 0 rather than dividing
        // by zero.
        return pcm.length == 0 ? 0f : (float) Math.sqrt(sum / pcm.length) / 32768f;
    }

    /** In place with saturation. */
    public static void amplify(short[] pcm, float gain) {
        if (gain == 1f) return;
        // Products beyond the 16-bit range are clamped rather than wrapped, so loud peaks flatten
        // instead of flipping sign.
        for (int i = 0; i < pcm.length; i++) pcm[i] = clip(Math.round(pcm[i] * gain));
    }

    /**
     * Where to cut from the front: the first level at or above {@code threshold}, searching no further than {@code max},
     * backed off by {@code keep}; 0 when the whole clip stays below the threshold.
     */
    public static int leadingSilence(float[] levels, float threshold, int max, int keep) {
        int first = 0;
        while (first < levels.length && first < max && levels[first] < threshold) first++;
        return first >= levels.length ? 0 : Math.max(0, first - keep);
    }

    /** The clip's per-bucket peaks normalized to 0..255, square-rooted so soft passages stay visible. */
    public static byte[] waveform(float[] levels) {
        float[] bars = new float[BARS];
        float top = 0.02f; // a dead-quiet track still draws a low line instead of full-height noise
        for (int b = 0; b < BARS; b++) {
            // Buckets split the levels evenly; with fewer levels than BARS each bar still reads at
            // least one level, and bars past the end stay 0.
            int from = b * levels.length / BARS;
            int to = Math.max(from + 1, (b + 1) * levels.length / BARS);
            for (int i = from; i < to && i < levels.length; i++) bars[b] = Math.max(bars[b], levels[i]);
            top = Math.max(top, bars[b]);
        }
        byte[] out = new byte[BARS];
        // Example: a bar at a quarter of the top becomes sqrt(0.25) times 255, about 128, rather
        // than 64.
        for (int b = 0; b < BARS; b++) out[b] = (byte) Math.round(Math.sqrt(bars[b] / top) * 255);
        return out;
    }

    /**
     * Gain that brings the peak to about 90% of full scale, clamped to 1..8: never below unity, and never absurd for
     * what is effectively silence.
     */
    public static float normalizingGain(List<short[]> frames) {
        int peak = 1;
        for (short[] f : frames) for (short v : f) peak = Math.max(peak, Math.abs(v));
        // Example: a peak of 16384 gives about 1.8; a peak of 1000 would give 29.5 but is clamped
        // to 8.
        return Math.max(1f, Math.min(8f, 29490.299f / peak));
    }

    /**
     * Lengthens (speed &lt; 1) or shortens speech without changing its pitch, using WSOLA. Output is cut into
     * 960-sample frames.
     */
    public static List<short[]> stretch(List<short[]> frames, float speed) {
        int frame = OpusCodec.FRAME;
        int total = 0;
        // Only the first 960 samples of each frame count, so longer frames are truncated and
        // shorter ones shrink the total.
        for (short[] f : frames) total += Math.min(f.length, frame);
        float[] x = new float[total];
        for (int at = 0, k = 0; k < frames.size(); k++)
            for (int n = 0; n < Math.min(frames.get(k).length, frame); n++) x[at++] = frames.get(k)[n];

        // Hann window with 50% overlap; the output is divided by the summed window weights.
        int w = frame * 2, hs = frame, tol = frame * 35 / 100;
        float[] win = new float[w];
        for (int n = 0; n < w; n++) win[n] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * n / (w - 1)));

        // Room for the nominal output length plus one window, since the last window can run past
        // it.
        float[] y = new float[(int) (total / speed) + w];
        float[] norm = new float[y.length];

        int prev = -1;
        // Stops while a window plus the search tolerance still fits in the input, so reads of x
        // stay in bounds for any candidate.
        for (int k = 0; Math.round(k * hs * speed) + w + tol < total
                && k * hs + w < y.length; k++) {
            int ideal = Math.round(k * hs * speed), best = ideal;
            if (prev >= 0) { // align on the natural continuation of what was just placed
                double bestC = Double.NEGATIVE_INFINITY;
                int nat = prev + hs;
                // Searches ±35% of a hop in steps of 8 and correlates every 4th sample, trading
                // accuracy for speed.
                for (int d = -tol; d <= tol; d += 8) {
                    int c = ideal + d;
                    if (c < 0 || c + hs >= total || nat + hs >= total) continue;
                    double corr = 0;
                    for (int n = 0; n < hs; n += 4) corr += x[c + n] * x[nat + n];
                    if (corr > bestC) {
                        bestC = corr;
                        best = c;
                    }
                }
            }
            for (int n = 0; n < w; n++) {
                y[k * hs + n] += x[best + n] * win[n];
                norm[k * hs + n] += win[n];
            }
            prev = best;
        }

        List<short[]> out = new ArrayList<>();
        // Frames cover the nominal output length; the last frame is zero-padded to 960 samples.
        int len = (int) (total / speed);
        for (int s = 0; s < len; s += frame) {
            short[] f = new short[frame];
            for (int n = 0; n < frame && s + n < len; n++) {
                // Dividing by the summed window weights undoes the overlap gain; where almost no
                // window reached, output is silence.
                float v = norm[s + n] > 1e-3f ? y[s + n] / norm[s + n] : 0f;
                f[n] = clip(Math.round(v));
            }
            out.add(f);
        }
        return out;
    }

    private static short clip(long v) {
        return (short) Math.max(-32768, Math.min(32767, v));
    }
}
