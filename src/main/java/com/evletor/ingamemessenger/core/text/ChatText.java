package com.evletor.ingamemessenger.core.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rules for the text of messages: what counts as plain text, the inline reply mark, and locations. */
public final class ChatText {
    private ChatText() {}

    /** "↩<id> " at the start of a line: a reply to message id. */
    private static final Pattern REPLY = Pattern.compile("↩(\\d{1,18}) ");
    /** A location as JourneyMap writes a waypoint: [name:"Steve", x:1, y:64, z:-3, dim:minecraft:overworld]. */
    private static final Pattern LOCATION = Pattern.compile("\\[name:\"([^\"]*)\", x:(-?\\d{1,9}), y:(-?\\d{1,9}),"
            + " z:(-?\\d{1,9}), dim:([a-z0-9_.-]+:[a-z0-9_./-]+)]");

    /** Not empty, at most max chars, and no control characters or formatting codes (§). */
    public static boolean isPlainText(String text, int max) {
        // Length counts UTF-16 chars. Below space, DEL and § are refused.
        if (text.isEmpty() || text.length() > max) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < ' ' || c == 127 || c == '§') return false;
        }
        return true;
    }

    /** The stripped caption, "" for none, or null when it is refused. */
    public static String caption(String text, int max) {
        String c = text.strip();
        // Whitespace-only text is no caption (""); text over max or with control characters is
        // refused (null).
        return c.isEmpty() ? "" : isPlainText(c, max) ? c : null;
    }

    /** The message id a leading reply mark points to, or -1 when the text has none. */
    public static long replyTarget(String text) {
        Matcher m = REPLY.matcher(text);
        // lookingAt anchors only at the start: "↩42 hi" gives 42, "hi ↩42 x" gives -1.
        return m.lookingAt() ? Long.parseLong(m.group(1)) : -1;
    }

    /** The length of the leading reply mark, its space included; 0 when there is none. */
    public static int replyMarkLength(String text) {
        Matcher m = REPLY.matcher(text);
        // "↩42 hi" gives 4: the arrow, two digits and the space.
        return m.lookingAt() ? m.end() : 0;
    }

    /** The location a whole text holds, or null when it is no location. */
    public static Location parseLocation(String text) {
        // The whole stripped text must match, so a location with words around it is no location.
        Matcher m = LOCATION.matcher(text.strip());
        return m.matches() ? new Location(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), m.group(5)) : null;
    }

    /** A block position in a dimension, named after whoever shared it. */
    public record Location(String name, int x, int y, int z, String dim) {
        /** The chat text of this location (read back by {@link #parseLocation}), also JourneyMap's waypoint text. */
        public String wire() {
            return "[name:\"" + name + "\", x:" + x + ", y:" + y + ", z:" + z + ", dim:" + dim + "]";
        }

        /** "x y z", for the clipboard. */
        public String coords() {
            // x 1, y 64, z -3 gives "1 64 -3".
            return x + " " + y + " " + z;
        }
    }
}
