/*
 * Supplies 48 kHz mono 16-bit microphone frames to a caller that polls once per tick. open()
 * returns the file-fed test source when the autotest property is set, otherwise a Java sound line.
 * Each source is started once, then read repeatedly with a fixed-size frame array, and closed at
 * the end. A read returns false without filling the frame when too little audio is buffered. An
 * OpenAL capture variant keeps the same start/read/close contract.
 */
package com.evletor.ingamemessenger.client;

import com.evletor.ingamemessenger.InGameMessenger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;

/** Captured PCM at 48 kHz mono through Java sound. Polled: read() returns whole frames only. */
abstract class Mic implements AutoCloseable {

    /** The system property ingamemessenger.autotest swaps the live mic for a WAV file in the game directory. */
    static Mic open(String name) {
        // A file source is only returned when the autotest property is set and the WAV loads;
        // otherwise this falls through to Java sound, which itself returns null when no line
        // opens.
        Mic f = FromFile.open();
        if (f != null) return f;
        return JavaSound.open(name);
    }

    abstract void start();

    /** A whole frame into pcm, or false when the frame isn't ready - never blocks the tick. */
    abstract boolean read(short[] pcm);

    @Override public abstract void close();

    /** The test seam: ingamemessenger-autotest-voice.wav fed as the mic, paced as if live. */
    static final class FromFile extends Mic {
        /**
         * The whole file's samples, loaded once; done counts the samples already handed out and
         * can run past the end of the file.
         */
        private final short[] all;
        private long startedNs;
        private int done;

        private FromFile(short[] all) { this.all = all; }

        static Mic open() {
            if (!Boolean.getBoolean("ingamemessenger.autotest")) return null;
            short[] pcm = wav("ingamemessenger-autotest-voice.wav");
            return pcm == null ? null : new FromFile(pcm);
        }

        /** The data chunk as 16-bit little-endian samples, or null when the file can't be read. */
        static short[] wav(String file) {
            Path f = Minecraft.getInstance().gameDirectory.toPath().resolve(file);
            try {
                byte[] b = Files.readAllBytes(f);
                // Chunks start after the 12-byte RIFF/WAVE header, and each has a 4-byte id and a
                // 4-byte little-endian length, so the walk skips 8 plus that length until it lands
                // on "data".
                int data = 12;
                while (data + 8 <= b.length
                        && !new String(b, data, 4, StandardCharsets.US_ASCII).equals("data"))
                    data += 8 + ((b[data + 4] & 0xFF) | (b[data + 5] & 0xFF) << 8
                               | (b[data + 6] & 0xFF) << 16 | (b[data + 7] & 0xFF) << 24);
                // The data chunk's size bounds the samples, so a chunk after it isn't read as audio.
                int size = data + 8 > b.length ? 0 : (b[data + 4] & 0xFF) | (b[data + 5] & 0xFF) << 8
                        | (b[data + 6] & 0xFF) << 16 | (b[data + 7] & 0xFF) << 24;
                data += 8;
                // The sample count is the smaller of the declared and the present bytes, halved:
                // size 1000 with 600 bytes left gives 300 samples. With no data chunk, size is 0
                // and the array is empty.
                short[] pcm = new short[Math.max(0, Math.min(size, b.length - data) / 2)];
                for (int i = 0; i < pcm.length; i++)
                    pcm[i] = (short) ((b[data + 2 * i] & 0xFF) | b[data + 2 * i + 1] << 8);
                return pcm;
            } catch (Exception e) {
                // Both a missing file and a malformed length that indexes outside the array end up
                // here.
                return null;
            }
        }

        @Override void start() { startedNs = System.nanoTime(); }

        /**
         * At 48 kHz one millisecond yields 48 samples. 20 ms after start, 960 samples are due, so
         * a 960-sample frame is released while done is 0, and the next one after 40 ms.
         */
        @Override boolean read(short[] pcm) {
            // Release at the speed a real mic would have produced the audio.
            if ((System.nanoTime() - startedNs) / 1_000_000 * 48 < done + pcm.length) return false;
            // Past the end of the file the frame is padded with zeros, so reads keep succeeding
            // with silence.
            for (int i = 0; i < pcm.length; i++)
                pcm[i] = done + i < all.length ? all[done + i] : 0;
            done += pcm.length;
            return true;
        }

        @Override public void close() {}
    }

    /** Capture through Java sound, matching the asked-for OpenAL device name to a mixer. */
    static final class JavaSound extends Mic {
        private static final AudioFormat FORMAT = new AudioFormat(48000.0F, 16, 1, true, false);
        private final TargetDataLine line;
        private byte[] bytes = new byte[0];

        private JavaSound(TargetDataLine line) { this.line = line; }

        static Mic open(String name) {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
            TargetDataLine line = null;
            String used = "the default";
            if (name != null) {
                // The OpenAL prefix is dropped so the rest of the name can be compared with Java
                // sound mixer names.
                String want = name.startsWith("OpenAL Soft on ")
                    ? name.substring("OpenAL Soft on ".length()) : name;
                for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                    String n = mi.getName();
                    // A mixer matches when either name is a prefix of the other. Mixer names under
                    // 8 characters are skipped, so a short name can't match by prefix alone.
                    if (n.length() < 8 || (!want.startsWith(n) && !n.startsWith(want))) continue;
                    if (!AudioSystem.getMixer(mi).isLineSupported(info)) continue;
                    try {
                        line = (TargetDataLine) AudioSystem.getMixer(mi).getLine(info);
                        used = n;
                        break;
                    } catch (Exception ignored) {}
                }
            }
            try {
                // With no name or no matching mixer, the system's default capture line is used.
                if (line == null) line = (TargetDataLine) AudioSystem.getLine(info);
                // 30720 bytes hold 15360 samples, which is 320 ms of audio in this format.
                line.open(FORMAT, 30720);
            } catch (Exception e) {
                InGameMessenger.LOG.warn("Microphone (Java sound) couldn't be opened", e);
                return null;
            }
            InGameMessenger.LOG.info("Microphone (Java sound): {} (asked for: {})",
                used, name == null ? "the default" : name);
            return new JavaSound(line);
        }

        @Override void start() { line.start(); }

        @Override boolean read(short[] pcm) {
            int need = pcm.length * 2;
            // Reading only once a whole frame's bytes are buffered keeps line.read from blocking
            // the tick.
            if (line.available() < need) return false;
            if (bytes.length != need) bytes = new byte[need];
            for (int got = 0; got < need; ) {
                int n = line.read(bytes, got, need - got);
                // A read that yields nothing ends the attempt, and the bytes read so far are
                // dropped.
                if (n <= 0) return false;
                got += n;
            }
            for (int i = 0; i < pcm.length; i++)
                pcm[i] = (short) ((bytes[i * 2] & 0xFF) | bytes[i * 2 + 1] << 8);
            return true;
        }

        @Override public void close() {
            line.stop();
            line.close();
        }
    }

    static final class OpenAl extends Mic {
        private final long dev;

        private OpenAl(long dev) { this.dev = dev; }

        static Mic open(String name) {
            long d = 0;
            try {
                // 15360 samples give OpenAL the same 320 ms capture buffer as the Java sound line.
                if (name != null) d = ALC11.alcCaptureOpenDevice(name, 48_000, AL10.AL_FORMAT_MONO16, 15_360);
                // The named mic couldn't be opened -> the system default.
                if (d == 0) d = ALC11.alcCaptureOpenDevice((ByteBuffer) null, 48_000, AL10.AL_FORMAT_MONO16, 15_360);
            } catch (Throwable e) {
                d = 0;
            }
            if (d == 0) return null;
            InGameMessenger.LOG.info("Microphone (OpenAL): {} (asked for: {})",
                ALC10.alcGetString(d, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER), name == null ? "the default" : name);
            return new OpenAl(d);
        }

        @Override void start() { ALC11.alcCaptureStart(dev); }

        @Override boolean read(short[] pcm) {
            // Samples are pulled only when a whole frame is waiting, matching the non-blocking
            // read contract.
            if (ALC10.alcGetInteger(dev, ALC11.ALC_CAPTURE_SAMPLES) < pcm.length) return false;
            ALC11.alcCaptureSamples(dev, pcm, pcm.length);
            return true;
        }

        @Override public void close() {
            ALC11.alcCaptureStop(dev);
            ALC11.alcCaptureCloseDevice(dev);
        }
    }
}
