// Stand-in for Minecraft's FormattedText: text that can be walked piece by piece with its style.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {

    <T> Optional<T> visit(ContentConsumer<T> consumer);

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder b = new StringBuilder();
        visit(s -> {
            b.append(s);
            return Optional.empty();
        });
        return b.toString();
    }

    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
