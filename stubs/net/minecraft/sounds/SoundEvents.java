// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Holds only the three sounds the mod plays, not Minecraft's full list.
 */
public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = sound("block.note_block.bell");
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = sound("block.note_block.chime");
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = sound("block.note_block.hat");

    private SoundEvents() {}

    private static Holder<SoundEvent> sound(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return new Holder.Reference<>(ResourceKey.create(Identifier.withDefaultNamespace("sound_event"), id), new SoundEvent(id));
    }
}
