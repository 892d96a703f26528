// Stand-in for Minecraft's SoundManager: opens the game's OpenAL device and context through LWJGL (the
// context current for the whole process, as the game's is); the game's own sounds have no files here,
// so play() sounds nothing.
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public class SoundManager {
    private static long device;

    public SoundManager() {
        open();
    }

    private static synchronized void open() {
        if (device != 0) return;
        device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0) return;
        long context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
    }

    public void play(SimpleSoundInstance sound) {}
}
