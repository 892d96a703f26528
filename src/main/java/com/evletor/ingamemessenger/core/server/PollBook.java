package com.evletor.ingamemessenger.core.server;

import com.evletor.ingamemessenger.core.text.ChatText;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Polls: a new poll's body {"q","o":[...],"m"}, reading it back, and the vote bits. */
public final class PollBook {
    /** The limits the poll window keeps. */
    static final int MAX_QUESTION = 200, MAX_OPTION = 80, MIN_OPTIONS = 2, MAX_OPTIONS = 8;
    /** One new poll per player in this many ms. */
    static final long COOLDOWN = 3000;

    private final Map<UUID, Long> last = new ConcurrentHashMap<>();

    /** The body of a new poll, or null when the poll is refused. Options come one a line. */
    public String compose(UUID who, String question, String options, boolean multi, long now) {
        String q = question.strip();
        // split drops trailing empty strings, so "a\nb\n" is two options. A blank line in the
        // middle is refused as empty text.
        String[] opts = options.split("\n");
        if (!ChatText.isPlainText(q, MAX_QUESTION) || opts.length < MIN_OPTIONS || opts.length > MAX_OPTIONS) return null;
        JsonArray o = new JsonArray();
        for (String s : opts) {
            if (!ChatText.isPlainText(s.strip(), MAX_OPTION)) return null;
            o.add(s.strip());
        }
        // The cooldown is checked only after the text passes, so a refused poll doesn't start one.
        Long before = last.get(who);
        if (before != null && now - before < COOLDOWN) return null;
        last.put(who, now);
        JsonObject b = new JsonObject();
        b.addProperty("q", q);
        b.add("o", o);
        b.addProperty("m", multi);
        return b.toString();
    }

    /** How many options a poll body has. */
    public static int options(String body) {
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("o").size();
    }

    /** Whether a poll body takes several choices. */
    public static boolean multi(String body) {
        JsonObject b = JsonParser.parseString(body).getAsJsonObject();
        // A body without "m" takes one choice.
        return b.has("m") && b.get("m").getAsBoolean();
    }

    /** A vote for option applied to bits: the same option again withdraws it, single choice keeps one bit. */
    public static int toggle(int bits, int option, boolean multi) {
        // Options up to 8 fit in the low bits of the int.
        int bit = 1 << option;
        if ((bits & bit) != 0) return bits & ~bit;
        // Single choice: bits 0b0010 voting option 0 gives 0b0001. Multi: 0b0010 plus option 2
        // gives 0b0110. Voting option 1 again on 0b0010 gives 0.
        return multi ? bits | bit : bit;
    }
}
