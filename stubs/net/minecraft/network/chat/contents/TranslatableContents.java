// Stand-in for Minecraft's TranslatableContents: a translation key, its fallback and its arguments,
// put together from Language when visited ("%s" and "%1$s" take the arguments in turn or by number).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }

    public String getFallback() { return fallback; }

    public Object[] getArgs() { return args; }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        Matcher m = ARG.matcher(format);
        int at = 0, next = 0;
        while (m.find()) {
            Optional<T> r = text(consumer, style, format.substring(at, m.start()));
            if (r.isPresent()) return r;
            at = m.end();
            if (m.group(2).equals("%")) {
                r = text(consumer, style, "%");
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An argument number outside the list gives an empty string here; the game instead
                // shows the whole format string untranslated.
                Object a = i >= 0 && i < args.length ? args[i] : "";
                r = a instanceof Component c ? c.visit(consumer, style) : text(consumer, style, String.valueOf(a));
            }
            if (r.isPresent()) return r;
        }
        return text(consumer, style, format.substring(at));
    }

    private static <T> Optional<T> text(FormattedText.StyledContentConsumer<T> consumer, Style style, String s) {
        return s.isEmpty() ? Optional.empty() : consumer.accept(style, s);
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
}
