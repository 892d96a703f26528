/*
 * Lists OpenAL capture and playback devices, opens a private playback context on the chosen
 * speaker, and runs a microphone check on its own thread. toggleTest opens the mic on the caller's
 * thread, then starts a worker that opens its output. The worker scales each 960-sample block by
 * the gain setting and publishes a level for the UI through volatile fields. When hear-self is on,
 * it also streams the block through four rotating OpenAL buffers. The worker stops when testing is
 * cleared or the settings screen closes, and its finally block releases the mic, then the source
 * and buffers, then the native buffer, then the output.
 */
package com.evletor.ingamemessenger.client;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.ALUtil;
import org.lwjgl.openal.EXTThreadLocalContext;
import org.lwjgl.system.MemoryUtil;

final class Audio {
	private Audio() {
	}

	static List<String> microphones() {
		try {
			// Device 0 queries without an open device. The result is copied into a new list, and
			// any failure, including a missing native library, gives an empty list.
			List<String> list = ALUtil.getStringList(0, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
			return list == null ? List.of() : new ArrayList<>(list);
		} catch (Throwable t) {
			return List.of();
		}
	}

	static List<String> speakers() {
		try {
			List<String> list = ALUtil.getStringList(0, ALC11.ALC_ALL_DEVICES_SPECIFIER);
			// If the full-device query returns null or nothing, the basic device specifier is used
			// instead.
			if (list == null || list.isEmpty())
				list = ALUtil.getStringList(0, ALC10.ALC_DEVICE_SPECIFIER);
			return list == null ? List.of() : new ArrayList<>(list);
		} catch (Throwable t) {
			return List.of();
		}
	}

	/** Stored capture device, or none. */
	static String micName() {
		String v = Prefs.micDevice();
		// An empty preference means no device is stored, and it is reported as null.
		return v.isEmpty() ? null : v;
	}

	/** Capture gain as a linear multiplier, from the decibel setting. */
	static float micGain() {
		// Converts decibels to a linear factor: 0 dB gives 1.0, 6 dB gives about 2.0, and -6 dB
		// gives about 0.5.
		return (float) Math.pow(10, Prefs.micGainDb() / 20.0);
	}

	/** A playback device and context we own, independent of the game's. */
	record Out(long device, long context) {
	}

	/**
	 * Separate output context so the test plays back regardless of the
	 * game's audio state. The thread-local context extension keeps it from
	 * disturbing the game's own context.
	 */
	static Out openOut() {
		String name = Prefs.speakerDevice();
		if (name.isEmpty())
			return null;
		try {
			long dev = ALC10.alcOpenDevice(name);
			if (dev == 0)
				return null;
			ALCCapabilities dc = ALC.createCapabilities(dev);
			// Without the thread-local extension, the context could only be made current for the
			// whole process, so the device is closed again and null is returned.
			if (!dc.ALC_EXT_thread_local_context) {
				ALC10.alcCloseDevice(dev);
				return null;
			}
			long ctx = ALC10.alcCreateContext(dev, (IntBuffer) null);
			// Makes the context current for this thread only, and binds AL capabilities to the
			// thread so later AL10 calls on it reach this context.
			EXTThreadLocalContext.alcSetThreadContext(ctx);
			AL.setCurrentThread(AL.createCapabilities(dc));
			// The listener gain follows the game's master volume, read once when the output opens.
			AL10.alListenerf(AL10.AL_GAIN,
					Minecraft.getInstance().options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.MASTER));
			return new Out(dev, ctx);
		} catch (Throwable t) {
			return null;
		}
	}

	static void close(Out o) {
		if (o == null)
			return;
		try {
			// Unbinds the thread before destroying the context, and destroys the context before
			// closing its device.
			AL.setCurrentThread(null);
			EXTThreadLocalContext.alcSetThreadContext(0);
			ALC10.alcDestroyContext(o.context);
			ALC10.alcCloseDevice(o.device);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * These flags are volatile because the worker writes them while the UI thread reads them.
	 */
	private static volatile boolean testing;
	private static volatile boolean hearSelf;
	private static volatile float testLevel;
	private static Thread testThread;

	static boolean testing() {
		return testing;
	}

	static float testLevel() {
		return testLevel;
	}

	static boolean hearSelf() {
		return hearSelf;
	}

	static void setHearSelf(boolean on) {
		hearSelf = on;
	}

	/** Togglable mic check: no server needed, plays straight back. */
	static void toggleTest() {
		// A second call clears the flag and waits (bounded) for the test thread to tear itself
		// down, so a new test or a recording doesn't open the mic beside it.
		if (testing) {
			testing = false;
			try {
				// Waits at most 600 ms, so the UI thread is not held up if teardown stalls.
				testThread.join(600);
			} catch (InterruptedException ignored) {
			}
			return;
		}
		if (VoiceClient.recording())
			return; // never fight a real recording for the microphone
		// The mic is opened here, before the thread starts; if it is unavailable the test never
		// starts.
		Mic mic = Mic.open(micName());
		if (mic == null)
			return;
		// Set before start(), so a quick second toggle already sees a running test.
		testing = true;
		testThread = new Thread(() -> {
			// 960 mono samples at 48000 Hz make one 20 ms block.
			short[] pcm = new short[960];
			Out out = openOut();
			int source = 0;
			// Four buffers cap queued playback at 80 ms. When none are free, the block is
			// heard-self dropped, not queued.
			int[] bufs = new int[4];
			ArrayDeque<Integer> free = new ArrayDeque<>();
			ShortBuffer buf = MemoryUtil.memAllocShort(960);
			try {
				source = AL10.alGenSources();
				AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
				AL10.alGenBuffers(bufs);
				for (int b : bufs)
					free.add(b);
				mic.start();
				// The loop also ends as soon as the settings screen is no longer open.
				while (testing && Minecraft.getInstance().gui.screen() instanceof SettingsScreen) {
					if (!mic.read(pcm)) {
						Thread.sleep(4);
						continue;
					}
					float gain = micGain();
					double sum = 0;
					for (int i = 0; i < 960; i++) {
						// Clamps to the 16-bit range: a sample of 20000 at gain 2.0 gives 40000,
						// which is stored as 32767.
						pcm[i] = (short) Math.max(-32768, Math.min(32767, Math.round(pcm[i] * gain)));
						sum += (double) pcm[i] * pcm[i];
					}
					// RMS divided by 32768, times 4, capped at 1. For example, an RMS of 4096
					// gives 0.125 × 4 = 0.5.
					testLevel = Math.min(1f, (float) Math.sqrt(sum / 960) / 32768f * 4f);
					// Processed buffers are reclaimed into the free queue before one is taken for
					// the new block.
					int done = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
					for (int i = 0; i < done; i++)
						free.add(AL10.alSourceUnqueueBuffers(source));
					if (hearSelf && !free.isEmpty()) {
						buf.clear();
						buf.put(pcm).flip();
						int b = free.poll();
						AL10.alBufferData(b, AL10.AL_FORMAT_MONO16, buf,
								48000);
						AL10.alSourceQueueBuffers(source, b);
						AL10.alSourcef(source, AL10.AL_GAIN,
								Minecraft.getInstance().options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.VOICE));
						// The source stops once its queue runs dry, so it is restarted whenever
						// fresh data arrives.
						if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING)
							AL10.alSourcePlay(source);
					}
				}
			} catch (Throwable ignored) {
			} finally {
				// Cleared here as well, so testing() reads false even when the loop ended by
				// exception or because the screen closed.
				testing = false;
				testLevel = 0;
				try {
					mic.close();
					if (source != 0) {
						AL10.alSourceStop(source);
						// Detaches the queued buffers from the source so they can be deleted.
						AL10.alSourcei(source, AL10.AL_BUFFER, 0);
						AL10.alDeleteSources(source);
						AL10.alDeleteBuffers(bufs);
					}
				} catch (Throwable ignored) {
				}
				MemoryUtil.memFree(buf);
				close(out);
			}
		}, "InGame Messenger microphone test");
		testThread.setDaemon(true);
		testThread.start();
	}
}
