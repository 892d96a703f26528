package com.evletor.ingamemessenger.client;

import com.evletor.ingamemessenger.Net;
import com.evletor.ingamemessenger.core.audio.OpusCodec;
import com.evletor.ingamemessenger.core.audio.VoiceDsp;
import com.evletor.ingamemessenger.core.audio.VoiceFile;
import com.evletor.ingamemessenger.core.protocol.Packets;
import com.evletor.ingamemessenger.core.protocol.Proto;

import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.system.MemoryUtil;

/**
 * Voice notes on the client: record from the microphone, encode to Opus
 * and upload in chunks; fetch a note on demand and play it back through
 * OpenAL.
 */
final class VoiceClient {

    private static final int FRAME = OpusCodec.FRAME; // 20 ms @ 48 kHz mono

    private VoiceClient() {}

    static boolean serverOn;
    static int maxSeconds = 60;

    static void onFeatures(Packets.Features f) {
        serverOn = f.voice();
        maxSeconds = f.voiceMaxSeconds();
    }

    static boolean available() { return serverOn; }

    // ---- recording ----------------------------------------------------

    private static volatile boolean recording;
    private static volatile boolean stopFlag;
    private static volatile boolean reachedLimit;
    private static Thread recThread;
    private static long recStartMs;
    private static final List<byte[]> recEncoded = new ArrayList<>();
    private static final List<Float> recLevels = new ArrayList<>();
    private static volatile float level;
    private static volatile int recFrames;
    private static int uploadId;

    static boolean recording() { return recording; }
    static long recordingMs() { return recording ? System.currentTimeMillis() - recStartMs : 0; }
    static float level() { return level; }

    /** Start recording a voice note for the current conversation target. */
    static void start() {
        if (recording || !available()) return;
        // The test is turned off before opening the mic.
        if (Audio.testing()) Audio.toggleTest(); // the mic test and recording can't share the device
        Mic mic = Mic.open(Audio.micName());
        if (mic == null) { say(Component.translatable("ingamemessenger.voice.no_mic")); return; }
        final float gain = Audio.micGain(); // gain knob applies to voice notes too

        mic.start();
        OpusCodec.Encoder encoder;
        try { encoder = new OpusCodec.Encoder(); }
        catch (Throwable e) {
            mic.close();
            say(Component.translatable("ingamemessenger.voice.no_mic"));
            return;
        }
        // Both lists are guarded by the recLevels lock and filled in pairs, so index k in each
        // belongs to the same frame.
        synchronized (recLevels) { recLevels.clear(); recEncoded.clear(); }
        recFrames = 0;
        stopFlag = false;
        reachedLimit = false;
        recording = true;
        recStartMs = System.currentTimeMillis();
        // 50 frames of 20 ms make a second, so a 60 second limit allows 3000 frames.
        final int maxFrames = maxSeconds * 50;

        recThread = new Thread(() -> {
            short[] pcm = new short[FRAME];
            try {
                while (!stopFlag) {
                    if (!mic.read(pcm)) { Thread.sleep(4); continue; }
                    VoiceDsp.amplify(pcm, gain);
                    float rms = VoiceDsp.rms(pcm);
                    level = Math.min(1f, rms * 4f);
                    byte[] enc = encoder.encode(pcm);
                    synchronized (recLevels) {
                        recEncoded.add(enc);
                        recLevels.add(rms);
                    }
                    // The thread only raises a flag here. tick calls stop from outside, because
                    // stop joins this same thread.
                    if (++recFrames >= maxFrames) { reachedLimit = true; break; }
                }
            } catch (Throwable e) {
                // A failing mic or encoder ends the recording as the limit does: tick stops it and
                // sends what was captured.
                reachedLimit = true;
            } finally {
                mic.close();
            }
        }, "InGame Messenger recorder");
        recThread.setDaemon(true);
        recThread.start();
    }

    /** Stops and sends once the recorder thread hit the length limit. */
    static void tick() {
        if (recording && reachedLimit) stop(true);
    }

    /** Stop recording; {@code send=false} discards the recording. */
    static void stop(boolean send) {
        if (!recording) return;
        stopFlag = true;
        // The join is bounded: a recorder blocked on the device for more than 600 ms is left
        // behind, and whatever was captured so far is sent.
        try { recThread.join(600); } catch (InterruptedException ignored) {}
        recording = false;
        level = 0;
        if (!send) return;

        List<byte[]> enc;
        float[] all;
        synchronized (recLevels) {
            enc = new ArrayList<>(recEncoded);
            all = new float[recLevels.size()];
            for (int i = 0; i < all.length; i++) all[i] = recLevels.get(i);
        }
        upload(enc, all);
    }

    /** Encodes ready-made mono PCM and sends it as a voice note through the
     *  same path as a recording. */
    static void sendPcm(short[] pcm) {
        OpusCodec.Encoder enc;
        try { enc = new OpusCodec.Encoder(); } catch (Throwable e) { return; }
        List<byte[]> encoded = new ArrayList<>();
        // Whole frames only, so a trailing part shorter than FRAME samples is dropped.
        float[] levels = new float[pcm.length / FRAME];
        try {
            for (int i = 0; i < levels.length; i++) {
                short[] frame = java.util.Arrays.copyOfRange(pcm, i * FRAME, (i + 1) * FRAME);
                levels[i] = VoiceDsp.rms(frame);
                encoded.add(enc.encode(frame));
            }
        } catch (Exception e) { return; }
        upload(encoded, levels);
    }

    /** Trims leading silence, wraps the note and ships it in chunks. */
    private static void upload(List<byte[]> enc, float[] all) {
        // The gate is scaled down before being compared with the per-frame RMS levels.
        float gate = Prefs.noiseGate() / 2000f;
        int from = VoiceDsp.leadingSilence(all, gate, 75, 2);
        int frames = enc.size() - from;
        // 25 frames is half a second after the trimmed lead-in. Anything shorter is not sent.
        if (frames < 25) { say(Component.translatable("ingamemessenger.voice.too_short")); return; }

        byte[] data = VoiceFile.write(enc.subList(from, enc.size()));
        byte[] wave = VoiceDsp.waveform(java.util.Arrays.copyOfRange(all, from, all.length));
        // The note is built first and then silently dropped while the messenger is muted, so no
        // upload id or reply reference is used up.
        if (Messenger.muted()) return;

        int id = ++uploadId;
        long reply = Math.max(0, ChatInput.takeReply()); // consume the pending reply reference
        // The duration in ms is frames times 20.
        Net.toServer(new Proto.VoiceUp(id, Messenger.current, "", data.length, frames * 20, wave, reply));
        // The note goes in 30000-byte chunks, each tagged with the upload id and its byte offset.
        // For example, 70000 bytes go out as three chunks at offsets 0, 30000 and 60000.
        for (int off = 0; off < data.length; off += 30000) {
            byte[] part = java.util.Arrays.copyOfRange(data, off, Math.min(data.length, off + 30000));
            Net.toServer(new Packets.VoiceChunk(id, off, part));
        }
    }

    private static void say(Component c) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) Compat.actionBar(p, c);
    }

    // ---- playback -----------------------------------------------------

    private static final Map<String, byte[]> cache = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) { return size() > 24; }
    };
    private static final Set<String> asked = new HashSet<>();
    private static final Set<String> gone = new HashSet<>();
    /** Where a stopped note left off, as a frame index of the original note. */
    private static final Map<String, Integer> resumeAt = new java.util.concurrent.ConcurrentHashMap<>();

    private static volatile String playing;
    private static String wanted;

    static boolean playing(String key) { return key.equals(playing); }

    static float progress(String key, int durationMs) {
        if (key.equals(playing)) return progress;
        Integer at = resumeAt.get(key);
        // Resume points are in 20 ms frames, so frame 150 of a 6000 ms note gives a progress of
        // 0.5.
        return at == null ? 0 : Math.min(1f, at * 20f / Math.max(1, durationMs));
    }

    static boolean gone(String key) { return gone.contains(key); }
    private static volatile float progress;
    private static volatile boolean stopPlay;
    private static Thread playThread;

    static boolean loading(String key) { return key.equals(wanted) && !cache.containsKey(key); }

    /** The note currently shown in the player: its key, sender and length. */
    static String nowKey() { return nowKey; }
    static String nowWho() { return nowWho; }
    static int nowMs() { return nowMs; }
    private static String nowKey, nowWho;
    private static int nowMs;

    /** Toggle play/pause on a voice note (one player at a time). */
    static void toggle(String key, String who, int ms) {
        nowKey = key; nowWho = who; nowMs = ms;
        toggle(key);
    }

    /** Closing the player stops playback and forgets the resume point. */
    static void close() {
        String k = nowKey;
        stopPlaying();
        if (k != null) resumeAt.remove(k);
        nowKey = null;
    }

    static void toggle(String key) {
        if (key.equals(playing)) { stopPlaying(); return; }
        stopPlaying();
        byte[] data = cache.get(key);
        if (data != null) { play(key, data); return; }
        if (gone.contains(key)) return;
        wanted = key;
        // The request is sent only once per key until data arrives, so repeated clicks while
        // loading send no duplicates.
        if (asked.add(key)) Net.toServer(new Packets.VoiceGet(key));
    }

    static void onData(Packets.VoiceData d) {
        asked.remove(d.key());
        // An empty payload marks the note as gone, so later toggles do not ask again.
        if (d.data().length == 0) { gone.add(d.key()); return; } // the server no longer has it
        cache.put(d.key(), d.data());
        if (d.key().equals(wanted)) {
            wanted = null;
            play(d.key(), d.data());
        }
    }

    static void stopPlaying() {
        stopPlay = true;
        if (playThread != null) try { playThread.join(300); } catch (InterruptedException ignored) {}
        playing = null;
        wanted = null;
    }

    private static void play(String key, byte[] data) {
        List<byte[]> frames = VoiceFile.read(data);
        if (frames.isEmpty()) { gone.add(key); return; }
        int from = resumeAt.getOrDefault(key, 0);
        // A point on or past the last frame means the note already played out, so it starts over
        // instead of playing nothing.
        if (from >= frames.size() - 1) from = 0; // it already ran to the end
        final int start = from;

        Minecraft mc = Minecraft.getInstance();
        float volume = mc.options.getSoundSourceVolume(SoundSource.VOICE);

        stopPlay = false;
        playing = key;
        progress = (float) start / frames.size();

        playThread = new Thread(() -> {
            List<short[]> pcm;
            int source = 0;
            int[] bufs = new int[6];
            Audio.Out out = null;
            java.nio.ShortBuffer buf = null;
            int i = start, played = start;
            final int per = 5; // 100 ms per buffer
            frameSpeed = 1f;
            float gain;
            float speed;
            try {
                pcm = OpusCodec.decodeAll(frames);
                gain = VoiceDsp.normalizingGain(pcm)
                        * Prefs.voiceVolume() / 100f; // listener's own volume on top
                speed = speed();
                if (speed != 1f) pcm = VoiceDsp.stretch(pcm, speed);
                // The resume point is kept in frames of the original note, so dividing by the
                // speed places it in the stretched list. At 1.5x, frame 300 of the original maps
                // to frame 200.
                i = played = Math.round(start / speed); // mapped into the stretched clock
                frameCount = pcm.size();
                frameSpeed = speed;

                out = Audio.openOut();
                source = AL10.alGenSources();
                AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
                AL10.alSource3f(source, AL10.AL_POSITION, 0, 0, 0);
                AL10.alSourcef(source, AL10.AL_GAIN, volume);
                AL10.alGenBuffers(bufs);
                buf = MemoryUtil.memAllocShort(FRAME * per);

                // Prime the ring with the first buffers, then refill on
                // processed-count until the note runs out.
                java.util.ArrayDeque<int[]> queued = new java.util.ArrayDeque<>();
                for (int b : bufs) {
                    int n = fill(pcm, i, per, buf, gain);
                    if (n == 0) break;
                    AL10.alBufferData(b, AL10.AL_FORMAT_MONO16, buf, OpusCodec.RATE);
                    AL10.alSourceQueueBuffers(source, b);
                    queued.add(new int[]{b, n});
                    i += n;
                }
                AL10.alSourcePlay(source);

                while (!stopPlay && !queued.isEmpty()) {
                    int done = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
                    // The loop is bounded by the queue as well as by the processed count, so it
                    // never unqueues more buffers than it queued.
                    for (int d = 0; d < done && !queued.isEmpty(); d++) {
                        int b = AL10.alSourceUnqueueBuffers(source);
                        int[] q = queued.poll();
                        // An unqueued buffer has been heard in full, so its frame count moves into
                        // played before the same buffer is refilled and queued again.
                        played += q[1];
                        int n = fill(pcm, i, per, buf, gain);
                        if (n > 0) {
                            AL10.alBufferData(b, AL10.AL_FORMAT_MONO16, buf, OpusCodec.RATE);
                            AL10.alSourceQueueBuffers(source, b);
                            queued.add(new int[]{b, n});
                            i += n;
                        }
                    }
                    // When the source drains faster than refills arrive it goes to the stopped
                    // state. It needs an explicit play call, otherwise the loop would wait forever
                    // with buffers still queued.
                    if (!queued.isEmpty() && AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING)
                        AL10.alSourcePlay(source); // underrun: resume
                    // Seconds into the current buffer, converted to 20 ms frames.
                    float within = AL11.alGetSourcef(source, AL11.AL_SEC_OFFSET) * 50f;
                    progress = Math.min(1f, (played + within) / pcm.size());
                    Thread.sleep(10);
                }
                // Where it stopped: frames fully played plus the position inside the current buffer.
                i = Math.min(i, played + Math.round(AL11.alGetSourcef(source, AL11.AL_SEC_OFFSET) * 50f));
            } catch (Throwable ignored) {
                // no audio device / decode failure: keep whatever resume point we reached, never crash
            } finally {
                // source stays 0 until alGenSources succeeds, so OpenAL cleanup runs only for a
                // source that was created.
                if (source != 0) {
                    AL10.alSourceStop(source);
                    // Detaching the buffers before deleting them matters because OpenAL will not
                    // delete buffers still attached to a source.
                    AL10.alSourcei(source, AL10.AL_BUFFER, 0);
                    AL10.alDeleteSources(source);
                    AL10.alDeleteBuffers(bufs);
                }
                if (buf != null) MemoryUtil.memFree(buf);
                Audio.close(out);
                // Remember where it left off in frames of the original, unstretched note.
                int orig = Math.round(i * frameSpeed);
                // A note counts as stopped part way only when stopPlay was set and the point lies
                // inside the note. A natural end or a failure drops the entry, so the next play
                // starts from the top.
                if (stopPlay && orig < frames.size()) resumeAt.put(key, orig);
                else resumeAt.remove(key); // finished: next play starts from the top
                // Only the thread's own note is cleared. If toggle already set playing to another
                // key, that value is left alone.
                if (key.equals(playing)) {
                    playing = null;
                    // Only a note that ran to the end closes the player. A stop caused by a pause
                    // or a speed change leaves it open.
                    if (!stopPlay && key.equals(nowKey)) nowKey = null; // ran to the end: close the player
                }
            }
        }, "InGame Messenger player");
        playThread.setDaemon(true);
        playThread.start();
    }

    /** Speed factor of the current playback. */
    private static volatile float frameSpeed = 1f;
    /** Length of the current playback in stretched frames. */
    private static volatile int frameCount;

    static float speed() { return Prefs.voiceSpeed() / 100f; }

    /** Cycle playback speed 1.0 → 1.5 → 2.0 → 1.0. A playing note restarts
     *  at the new speed from where it was stopped. */
    static void cycleSpeed() {
        int now = Prefs.voiceSpeed();
        // Any stored value below 150 moves to 150.
        Prefs.setVoiceSpeed(now >= 200 ? 100 : now >= 150 ? 200 : 150);
        String k = playing;
        // Restarting goes through toggle, which reads the saved resume point and plays again at
        // the new speed.
        if (k != null) { stopPlaying(); toggle(k); }
    }

    /** Stop recording (without sending) and playback, and forget pending requests. */
    static void reset() {
        if (recording) stop(false);
        stopPlaying();
        asked.clear();
    }

    /** Fill {@code n} mono int16 frames from pcm starting at {@code i};
     *  returns how many were written (0 = note finished). */
    private static int fill(List<short[]> pcm, int i, int n, java.nio.ShortBuffer buf, float gain) {
        buf.clear();
        int took = 0;
        // Frames shorter than FRAME add fewer samples, and longer ones are cut to FRAME so one
        // frame never overruns the buffer of FRAME * per samples.
        while (took < n && i + took < pcm.size()) {
            short[] f = pcm.get(i + took);
            for (int k = 0; k < Math.min(f.length, FRAME); k++)
                // Clamp to the int16 range so amplified peaks clip instead of wrapping.
                buf.put((short) Math.max(-32768, Math.min(32767, Math.round(f[k] * gain))));
            took++;
        }
        buf.flip();
        return took;
    }
}
