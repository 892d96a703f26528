// Stand-in for Minecraft's StringSplitter: measures text at the stand-in Font's fixed width.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    public float stringWidth(FormattedCharSequence text) {
        int[] n = {0};
        text.accept((i, style, cp) -> { n[0]++; return true; });
        return n[0] * Font.WIDTH;
    }
}
