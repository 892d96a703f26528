package com.evletor.ingamemessenger.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.network.chat.Component;

/** The active mute covering the open chat.
 *  Longest active mute wins; permanent (until==MAX) reads as the strongest. */
final class Muted {
    private Muted() {}

    private static volatile String reason = "";

    /** Absolute end (epoch ms) of the strongest active mute on the open chat, 0 when none. */
    static long here() {
        Messenger.Chan c = Messenger.open();
        if (c == null) return 0;
        long now = System.currentTimeMillis();
        long until = 0;
        String why = "";
        for (JsonElement el : Messenger.mutes) {
            JsonObject m = el.getAsJsonObject();
            String scope = m.get("scope").getAsString();
            long id = m.get("id").getAsLong();
            long u = m.get("until").getAsLong();
            // DM chats are covered by any "dm" mute; other chats by a mute on their space or on
            // the channel itself.
            boolean holds = c.dm() ? scope.equals("dm")
                : (scope.equals("space") && id == c.space) || (scope.equals("channel") && id == c.id);
            // Expired mutes are ignored; among the rest the latest end wins, so Long.MAX_VALUE
            // beats any timed mute.
            if (holds && u > now && u > until) {
                until = u;
                why = m.has("reason") ? m.get("reason").getAsString() : "";
            }
        }
        // hint() reads the reason that this call stores.
        reason = why;
        return until;
    }

    /** "Muted until …" text, with the reason when one was given. */
    static Component hint() {
        long until = here();
        ZoneId zone = ChatDates.zone();
        ZonedDateTime at = Instant.ofEpochMilli(until).atZone(zone);
        String when = at.format(DateTimeFormatter.ofPattern(
            at.toLocalDate().equals(LocalDate.now(zone)) ? "HH:mm" : "dd.MM HH:mm"));
        Component text = until == Long.MAX_VALUE ? Component.translatable("ingamemessenger.muted.forever")
            : Component.translatable("ingamemessenger.muted.until", when);
        return reason.isBlank() ? text : text.copy().append(" · " + reason);
    }
}
