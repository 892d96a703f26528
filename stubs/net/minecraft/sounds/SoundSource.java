// Stand-in for Minecraft's SoundSource: the volume groups the mod reads.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, VOICE
}
