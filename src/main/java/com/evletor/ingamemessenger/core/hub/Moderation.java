package com.evletor.ingamemessenger.core.hub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.core.storage.Store;

import java.util.UUID;

/**
 * Mutes: who is muted, where and until when. Every place that is about to post a message asks whether the sender
 * holds an active mute reaching that channel, and a muted sender is told why, at most once every three seconds.
 *
 * <p>Chat commands are checked too: private-message commands against private-chat mutes, emote commands against
 * the game chat. Operators mute with durations like 10m, 2h, 3d or forever.</p>
 */
public final class Moderation {

    // Command names that send a private message, and those that post an emote to the public chat.
    private static final java.util.Set<String> PRIVATE = java.util.Set.of("msg", "tell", "w", "whisper", "m", "r", "reply", "pm", "dm", "emsg", "etell",
            "ewhisper", "em", "er", "ereply", "mail", "email", "emails", "message");
    /**
     * Emote commands are checked against the game chat mute, because an emote posts to the public
     * chat just as a message would.
     */
    private static final java.util.Set<String> PUBLIC = java.util.Set.of("me", "eme", "action", "describe", "emote");

    /**
     * Marks a mute with no end. Every expiry check compares until() with now, so this value never
     * expires, and adding a duration to it must be avoided.
     */
    public static final long FOREVER = Long.MAX_VALUE;

    /**
     * Each token is a count of up to six digits followed by one unit letter. time() chains tokens
     * so that "1h30m" is read as two matches.
     */
    private static final java.util.regex.Pattern TIME = java.util.regex.Pattern.compile("(\\d{1,6})([smhdw])");

    private final Hub hub;

    // Mutes per player, kept in memory and written through to the store.
    private final java.util.Map<UUID, java.util.List<Store.Mute>> mutes = new java.util.concurrent.ConcurrentHashMap<>();
    // When each player was last told about their mute, so the notice is not repeated on every attempt.
    private final java.util.Map<UUID, Long> told = new java.util.concurrent.ConcurrentHashMap<>();

    Moderation(Hub hub) {
        this.hub = hub;
    }

    void load(java.util.List<Store.Mute> stored) {
        for (Store.Mute m : stored) mutes.computeIfAbsent(m.player(), k -> new java.util.ArrayList<>()).add(m);
    }

    /** The active mute that applies to this channel: private chats only by a dm mute, others by a space or channel mute. */
    private Store.Mute holding(UUID who, Store.Channel ch) {
        long now = System.currentTimeMillis();
        for (Store.Mute m : mutes.getOrDefault(who, java.util.List.of())) {
            // Expired mutes stay in the list until tick removes them, so each lookup skips any
            // whose end time has passed.
            if (m.until() <= now) continue;
            // A dm mute has no channel id and applies to every private chat. In other channels a
            // space mute matches on the space id and a channel mute on the exact channel.
            boolean here = ch.dm() ? m.scope().equals("dm")
                    : (m.scope().equals("space") && m.scopeId() == ch.spaceId())
                    || (m.scope().equals("channel") && m.scopeId() == ch.id());
            if (here) return m;
        }
        return null;
    }

    /** Whether the player may write in this channel, also honouring mutes from elsewhere on the platform. */
    boolean mayWrite(UUID who, Store.Channel ch) {
        return may(who, ch, true);
    }

    /** Whether the player may write in this game's chat. */
    boolean mayChat(UUID who, Store.Channel gameChat) {
        return may(who, gameChat, false);
    }

    private boolean may(UUID who, Store.Channel ch, boolean others) {
        if (ch == null) return false;
        Store.Mute m = holding(who, ch);
        // mutes from elsewhere on the platform only count in non-private channels of the main space
        boolean elsewhere = m == null && others && !ch.dm() && (ch.spaceId() == Store.MAIN) && hub.platform.mutedElsewhere(who);
        if (m == null && !elsewhere) return true;
        long now = System.currentTimeMillis();
        Long t = told.get(who);
        // Notices are limited to one every 3 seconds per player, and the time is recorded before
        // the notice is sent. A run of blocked attempts therefore produces one message, not one
        // per attempt.
        if (t == null || now - t > 3000L) {
            told.put(who, now);
            // Sending the notice is handed to the platform executor, so the caller gets its answer
            // without waiting for the message. Because m is null for a platform-wide mute, no
            // reason or duration is shown in that case.
            hub.platform.execute(() -> tell(who, ch.dm(), m, now));
        }
        return false;
    }

    private void tell(UUID who, boolean dm, Store.Mute m, long now) {
        String reason = m == null ? "" : m.reason();
        // A timed mute shows the time remaining. A FOREVER mute, or a mute from elsewhere on the
        // platform (m is null), shows only the plain notice.
        if (m != null && m.until() != FOREVER) {
            hub.platform.say(who, dm ? "ingamemessenger.mute.dm_for" : "ingamemessenger.mute.chat_for",
                    dm ? "You are muted in private chats for %s more. %s" : "You are muted in the chat for %s more. %s",
                    left(m.until() - now), reason);
        } else hub.platform.say(who, dm ? "ingamemessenger.mute.dm" : "ingamemessenger.mute.chat",
                dm ? "You are muted in private chats. %s" : "You are muted in the chat. %s", reason);
    }

    /**
     * Whether a chat command may run. Private-message commands are checked against private-chat mutes, emote
     * commands against the game chat; everything else passes.
     */
    boolean mayCommand(UUID who, String line, Store.Channel gameChat) {
        String c = line.startsWith("/") ? line.substring(1) : line;
        int sp = c.indexOf(' ');
        String name = (sp < 0 ? c : c.substring(0, sp)).toLowerCase(java.util.Locale.ROOT);
        // If there is no colon, indexOf returns -1 and the whole name is kept. So both
        // "plugin:msg" and "msg" become "msg".
        name = name.substring(name.indexOf(':') + 1); // drop a namespace prefix such as "plugin:msg"
        // Any channel flagged as private is enough here, because holding() checks only the dm
        // scope for such channels. The platform-wide mute does not apply to private messages.
        if (PRIVATE.contains(name)) return may(who, new Store.Channel(0, 0, "dm", "", "", 0, false, 0), false);
        return !PUBLIC.contains(name) || may(who, gameChat, false);
    }

    /** The player's active mutes, as sent to the client. */
    JsonArray json(UUID who) {
        long now = System.currentTimeMillis();
        JsonArray a = new JsonArray();
        for (Store.Mute m : mutes.getOrDefault(who, java.util.List.of())) {
            if (m.until() <= now) continue;
            JsonObject o = new JsonObject();
            o.addProperty("scope", m.scope());
            o.addProperty("id", m.scopeId());
            o.addProperty("until", m.until());
            o.addProperty("reason", m.reason());
            a.add(o);
        }
        return a;
    }

    /** Expired mutes leave memory and the store, and the player is sent the new list. */
    void tick(long now) {
        mutes.forEach((who, list) -> {
            // The expired mutes are collected first and removed afterwards, so the list is not
            // changed while it is being streamed.
            java.util.List<Store.Mute> over = list.stream().filter(m -> m.until() <= now).toList();
            if (over.isEmpty()) return;
            list.removeAll(over);
            over.forEach(m -> hub.db("mute", () -> hub.store.unmute(m.player(), m.scope(), m.scopeId())));
            changed(who);
        });
    }

    private void changed(UUID who) {
        hub.platform.execute(() -> hub.send(who, new Proto.Mutes(json(who).toString())));
    }

    private void set(Store.Mute m) {
        java.util.List<Store.Mute> list = mutes.computeIfAbsent(m.player(), k -> new java.util.ArrayList<>());
        // There is at most one mute per scope and id. A new mute replaces the old one, so muting
        // again only changes the duration or reason.
        list.removeIf(x -> x.scope().equals(m.scope()) && x.scopeId() == m.scopeId());
        list.add(m);
        hub.db("mute", () -> hub.store.setMute(m));
        changed(m.player());
    }

    private boolean lift(UUID who, String scope, long id) {
        // A player with no mutes gets a throwaway empty list, so nothing is removed and the store
        // is left untouched.
        java.util.List<Store.Mute> list = mutes.getOrDefault(who, new java.util.ArrayList<>());
        boolean had = list.removeIf(x -> x.scope().equals(scope) && x.scopeId() == id);
        if (had) {
            hub.db("mute", () -> hub.store.unmute(who, scope, id));
            changed(who);
        }
        return had;
    }

    /**
     * Operator commands:
     * <pre>
     *   mute   &lt;player&gt; [10m|2h|3d|forever] [chat|dm|all] [reason]
     *   unmute &lt;player&gt; [chat|dm|all]
     *   mutes                                        all current ones
     * </pre>
     * Returns a readable reply for the operator.
     */
    public String command(String by, String what, java.util.List<String> args) {
        long now = System.currentTimeMillis();
        if (what.equals("mutes")) {
            StringBuilder b = new StringBuilder();
            mutes.forEach((who, list) -> list.stream().filter(m -> m.until() > now).forEach(m ->
                    b.append("\n").append(m.name()).append(": ").append(describe(m, now))));
            return b.length() == 0 ? "nobody is muted" : "muted:" + b;
        }
        if (args.isEmpty()) return what.equals("mute")
                ? "usage: mute <player> [10m|2h|3d|forever] [chat|dm|all] [reason]"
                : "usage: unmute <player> [chat|dm|all]";
        String name = args.get(0);
        // online players by name, otherwise players with a stored mute under that name
        UUID who = hub.platform.idOf(name);
        // A player who is offline can only be found if they already have a mute, so offline
        // players can be unmuted but not newly muted.
        if (who == null) who = mutes.entrySet().stream()
                .filter(e -> e.getValue().stream().anyMatch(m -> m.name().equalsIgnoreCase(name)))
                .map(java.util.Map.Entry::getKey).findFirst().orElse(null);
        if (who == null) return "no player " + name + " online";
        String shownName = hub.platform.nameOf(who) != null ? hub.platform.nameOf(who) : name;
        int i = 1;
        long until = FOREVER;
        // The duration is optional. If the first argument after the name does not parse as one, it
        // is read as the scope instead, and the mute lasts forever.
        if (i < args.size() && time(args.get(i)) != null) {
            long ms = time(args.get(i++));
            until = ms == FOREVER ? FOREVER : now + ms;
        }
        // mute defaults to the chat only, unmute to everything
        String where = what.equals("mute") ? "chat" : "all";
        if (i < args.size() && java.util.List.of("chat", "dm", "all").contains(args.get(i).toLowerCase(java.util.Locale.ROOT)))
            where = args.get(i++).toLowerCase(java.util.Locale.ROOT);
        // "all" sets both flags, "chat" sets only chat, and "dm" sets only dm.
        boolean chat = !where.equals("dm"), dm = !where.equals("chat");
        if (what.equals("unmute")) {
            boolean a = chat && lift(who, "space", Store.MAIN);
            boolean b = dm && lift(who, "dm", 0L);
            // The player is told only if at least one mute was actually removed.
            if (!a && !b) return shownName + " isn't muted";
            hub.platform.say(who, "ingamemessenger.mute.lifted", "You can write again.");
            return shownName + " unmuted" + (where.equals("all") ? "" : " in " + where);
        }
        String reason = String.join(" ", args.subList(i, args.size())).strip();
        // The reason is cut to 200 characters.
        if (reason.length() > 200) reason = reason.substring(0, 200);
        java.util.List<Store.Mute> made = new java.util.ArrayList<>();
        if (chat) made.add(new Store.Mute(who, shownName, "space", Store.MAIN, until, reason, by, now));
        if (dm) made.add(new Store.Mute(who, shownName, "dm", 0L, until, reason, by, now));
        made.forEach(this::set);
        String said = String.join(", ", made.stream().map(m -> describe(m, now)).toList());
        hub.platform.info(by + " muted " + shownName + ": " + said);
        return shownName + " muted: " + said;
    }

    private static String describe(Store.Mute m, long now) {
        String where = m.scope().equals("dm") ? "private" : m.scope().equals("space") ? "chat" : "channel " + m.scopeId();
        // For example, a chat mute with 90 minutes left and reason "spam" reads "chat for 1h 30m
        // (spam), by op".
        return where + " " + (m.until() == FOREVER ? "forever" : "for " + left(m.until() - now))
                + (m.reason().isEmpty() ? "" : " (" + m.reason() + ")") + ", by " + m.by();
    }

    /** Parses 30s, 10m, 2h, 3d, 1w or combinations like 1h30m; forever, perm and permanent give FOREVER. Null if not a duration. */
    static Long time(String s) {
        String t = s.toLowerCase(java.util.Locale.ROOT);
        if (t.equals("forever") || t.equals("perm") || t.equals("permanent")) return FOREVER;
        java.util.regex.Matcher mt = TIME.matcher(t);
        long ms = 0;
        int end = 0;
        // Matches must follow one another with no gap. Any stray character stops the loop, and the
        // end check below then rejects the input. For example, "1h30m" gives 3,600,000 + 1,800,000
        // = 5,400,000 ms.
        while (mt.find() && mt.start() == end) {
            long n = Long.parseLong(mt.group(1));
            end = mt.end();
            ms += n * switch (mt.group(2)) {
                case "s" -> 1_000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                default -> 604_800_000L;
            };
        }
        // Zero-length totals such as "0m" return null, so "0m" is not taken as a duration and
        // falls through to the scope or reason.
        return end == t.length() && ms > 0 ? ms : null;
    }

    /** Time left, rounded up to the smallest unit shown. */
    static String left(long ms) {
        // Under a minute, seconds are rounded up and never shown as less than 1. For example,
        // 1,200 ms shows as "2s".
        if (ms < 60_000L) return Math.max(1, (ms + 999L) / 1000L) + "s";
        // Minutes are rounded up. For example, 5,400,001 ms becomes 91 minutes and shows as "1h
        // 31m". Days drop the minutes and show only the leftover hours.
        long m = (ms + 59_999L) / 60_000L;
        long h = m / 60, d = h / 24;
        if (d > 0) return d + "d" + (h % 24 > 0 ? " " + h % 24 + "h" : "");
        if (h > 0) return h + "h" + (m % 60 > 0 ? " " + m % 60 + "m" : "");
        return m + "m";
    }
}
