// Stand-in for Minecraft's FormattedCharSequence: text as a run of styled code points.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            // The index counts code points here, where Minecraft passes the char position.
            for (int i = 0, k = 0; i < text.length(); k++) {
                int cp = text.codePointAt(i);
                if (!sink.accept(k, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
