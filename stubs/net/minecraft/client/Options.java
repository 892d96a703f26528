// Stand-in for Minecraft's Options: the settings the mod reads, at the game's defaults.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.ChatVisiblity;

public class Options {
    private final OptionInstance<Double> chatLineSpacing = new OptionInstance<>(0.0);
    private final OptionInstance<Double> chatOpacity = new OptionInstance<>(1.0);
    private final OptionInstance<ChatVisiblity> chatVisibility = new OptionInstance<>(ChatVisiblity.FULL);

    public OptionInstance<Double> chatLineSpacing() { return chatLineSpacing; }

    public OptionInstance<Double> chatOpacity() { return chatOpacity; }

    public OptionInstance<ChatVisiblity> chatVisibility() { return chatVisibility; }

    /**
     * Always 1 here, whatever the source; the game returns the volume set for that source.
     */
    public float getSoundSourceVolume(SoundSource source) { return 1f; }
}
