/*
 * Keeps the client's copy of the messenger state in static maps: spaces, channels with their
 * loaded message lists, the game channel id, the open channel id and the local player's id.
 * Incoming packets go through handle, which either dispatches to onSnapshot, onMsg and onPage or
 * patches one entry in place, and mutations call into Feed so the view can refresh. A snapshot
 * rebuilds everything through reset, carrying over only the game-chat lines already received.
 * Sends add a pending entry tagged with a nonce and post it. The server echo with that nonce
 * replaces the entry in onMsg, and dropStale removes copies that never got one.
 */
package com.evletor.ingamemessenger.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evletor.ingamemessenger.Net;
import com.evletor.ingamemessenger.ServerCompat;
import com.evletor.ingamemessenger.core.protocol.Packet;
import com.evletor.ingamemessenger.core.protocol.Packets;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.core.text.ChatText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** The whole client model: spaces, channels, their history, unread, typing. */
public final class Messenger {
    /**
     * All state and behaviour are static, so no instances are made.
     */
    private Messenger() {}

    /** One stored message (or a run of game-chat lines as one entry). */
    static final class Entry {
        /**
         * Server message id; zero on pending copies and on game lines, which is why newest, oldest
         * and byId ignore ids that are not positive.
         */
        long id;
        long channel;
        UUID sender;                 // null on grouped game lines
        String name;
        String kind;
        JsonObject body = new JsonObject();
        long replyTo;
        boolean replyGone;
        long time;
        long edited;
        String reactions = "";
        String pollCounts = "";
        /**
         * Poll option bits of our own vote, from the "pm" field or from a PollState whose voter is
         * us.
         */
        int myVote;
        Component raw;               // game-chat lines keep the authentic line
        /**
         * A non-empty nonce marks a pending copy; onMsg and dropStale match on it.
         */
        String nonce = "";           // set while pending
        /**
         * Drives the 150 ms folding window in line and the 15 s age limit in dropStale.
         */
        long arrived;                // local arrival time
        Object album;
        int lines = 1;               // game lines folded into this entry

        String text() { return body.has("t") ? body.get("t").getAsString() : ""; }
        /**
         * Compared with the static me, so before a snapshot sets me, and for game lines with no
         * sender, this is false.
         */
        boolean mine() { return sender != null && sender.equals(me); }
    }

    /** A channel with its own history and read marks. */
    static final class Chan {
        long id;
        long space;
        String kind = "text";
        String name = "";
        String topic = "";
        int pos;
        boolean game;
        long perms;
        UUID with;
        String withName = "";

        /**
         * Oldest first: onPage inserts older pages at index 0, while onMsg, line and pending
         * append.
         */
        final List<Entry> list = new ArrayList<>();
        boolean loaded;
        boolean loading;
        /**
         * Starts true so the first history request is allowed; onPage then replaces it with the
         * server's flag.
         */
        boolean more = true;
        int unread;
        long lastRead;
        /**
         * Only moves forward in handle, via Math.max, but a snapshot sets it directly.
         */
        long peerRead;
        /**
         * Local receive time per typing player; typingHere ignores entries older than 4000 ms, and
         * onMsg removes a sender once their message arrives.
         */
        final Map<UUID, Long> typing = new HashMap<>();
        final Map<UUID, String> typingNames = new HashMap<>();

        /**
         * A space id of zero marks a direct-message channel.
         */
        boolean dm() { return space == 0; }

        /** Name shown in headers and the sidebar. */
        String title() { return dm() ? withName : name; }

        long newest() {
            // Scans from the end so pending copies and grouped lines (id 0) are skipped; ids [5,
            // 9, 0] give 9, and a list with no positive id gives 0.
            for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).id > 0) return list.get(i).id;
            return 0;
        }

        long oldest() {
            // Zero means no server message is loaded, which older treats as nothing to page back
            // from.
            for (Entry e : list) if (e.id > 0) return e.id;
            return 0;
        }
    }

    record Space(long id, String kind, String name, boolean isPublic, String icon) {}

    static final Map<Long, Space> spaces = new LinkedHashMap<>();
    static final Map<Long, Chan> channels = new LinkedHashMap<>();
    /**
     * Id of the game chat channel, taken from the snapshot; zero before one arrives.
     */
    static long game;
    static long current;
    static UUID me;
    static JsonArray mutes = new JsonArray();
    /**
     * Player whose DM was requested by openDm but not yet known; the matching ChannelUp selects
     * that channel and clears this.
     */
    private static UUID dmWanted;

    static boolean on() { return Session.on(); }
    static Chan open() { return channels.get(current); }
    static Chan gameChat() { return channels.get(game); }

    /**
     * Clears every piece of state held in this class; onSnapshot calls it before rebuilding from
     * the server's data.
     */
    static void reset() {
        spaces.clear();
        channels.clear();
        game = 0;
        current = 0;
        me = null;
        mutes = new JsonArray();
        dmWanted = null;
    }

    /** Channels in sidebar order: space channels by position, DMs last. */
    static List<Chan> ordered() {
        List<Chan> out = new ArrayList<>();
        // Space channels group by space id, then position, with channel id breaking ties so equal
        // positions keep a stable order.
        channels.values().stream().filter(c -> !c.dm())
                .sorted(Comparator.comparingLong((Chan c) -> c.space)
                        .thenComparingInt(c -> c.pos).thenComparingLong(c -> c.id))
                .forEach(out::add);
        channels.values().stream().filter(Chan::dm)
                .sorted(Comparator.comparingLong(Chan::newest).reversed()
                        .thenComparingLong(c -> -c.id))
                .forEach(out::add);
        return out;
    }

    static void handle(Packet p) {
        if (p instanceof Proto.Snapshot s) {
            // Packet types not matched by any branch are ignored.
            onSnapshot(JsonParser.parseString(s.json()).getAsJsonObject());
        } else if (p instanceof Proto.Msg m) {
            onMsg(JsonParser.parseString(m.json()).getAsJsonObject(), m.nonce());
        } else if (p instanceof Proto.Page page) {
            onPage(page);
        } else if (p instanceof Proto.Edited e) {
            Entry x = find(e.channel(), e.id());
            // An edit replaces the whole body and stamps the edit time; it has no effect if the
            // message is not loaded.
            if (x != null) { x.body = JsonParser.parseString(e.body()).getAsJsonObject();
                x.edited = e.at(); Feed.changed(); }
        } else if (p instanceof Proto.Deleted d) {
            Chan c = channels.get(d.channel());
            // removeIf reports whether anything was removed, so flags and redraws happen only for
            // a loaded message.
            if (c != null && c.list.removeIf(x -> x.id == d.id())) {
                // Loaded replies to the deleted message are flagged so they can show their
                // original is gone; the |= keeps flags set earlier.
                c.list.forEach(x -> x.replyGone |= x.replyTo == d.id());
                Feed.changed();
            }
        } else if (p instanceof Proto.Reactions r) {
            Entry x = find(r.channel(), r.id());
            if (x != null) { x.reactions = r.data(); Feed.changed(); }
        } else if (p instanceof Proto.ReadMark mark) {
            Chan c = channels.get(mark.channel());
            // Our own read marks are ignored, and Math.max keeps a late, older mark from moving
            // the peer's position back.
            if (c != null && !mark.player().equals(me)) c.peerRead = Math.max(c.peerRead, mark.upTo());
        } else if (p instanceof Proto.TypingAt t) {
            Chan c = channels.get(t.channel());
            if (c != null) { c.typing.put(t.who(), System.currentTimeMillis()); c.typingNames.put(t.who(), t.name()); }
        } else if (p instanceof Proto.PollState poll) {
            Entry x = find(poll.channel(), poll.id());
            if (x != null) {
                x.pollCounts = poll.counts();
                // Counts update for every voter, but the vote bits only for our own vote.
                if (poll.voter().equals(me)) x.myVote = poll.bits();
                Feed.changed();
            }
        } else if (p instanceof Proto.ChannelUp u) {
            // channel() updates an existing channel in place or adds a new one.
            Chan c = channel(JsonParser.parseString(u.json()).getAsJsonObject());
            if (c.dm() && c.with != null && c.with.equals(dmWanted)) {
                dmWanted = null;
                select(c.id); // the dm we asked for: open it
            }
        } else if (p instanceof Proto.ChannelGone g) {
            channels.remove(g.id());
            // If the removed channel was open, fall back to game chat; select does nothing if that
            // id is not known either.
            if (current == g.id()) select(game);
        } else if (p instanceof Proto.Found f) {
            List<Entry> out = new ArrayList<>();
            // Search results become Entry objects for the input UI but are not stored in any
            // channel list.
            for (JsonElement el : JsonParser.parseString(f.json()).getAsJsonArray())
                out.add(entry(el.getAsJsonObject()));
            ChatInput.onFound(f.query(), out);
        } else if (p instanceof Proto.Mutes m) {
            mutes = JsonParser.parseString(m.json()).getAsJsonArray();
        }
    }

    /** Any loaded message by id, across all channels. */
    static Entry byId(long id) {
        // Ids that are not positive return null at once so pending copies never match; otherwise a
        // linear scan over every loaded entry.
        if (id <= 0) return null;
        for (Chan c : channels.values()) for (Entry e : c.list) if (e.id == id) return e;
        return null;
    }

    /** The id a message answers: the stored reply id, or our inline mark. */
    static long replyOf(Entry e) {
        if (e.replyTo > 0) return e.replyTo;
        // Without a stored reply id, text messages may carry an inline mark; a negative target
        // from ChatText is clamped to 0, meaning no reply.
        return "text".equals(e.kind) ? Math.max(0, ChatText.replyTarget(e.text())) : 0;
    }

    /** Its own text without our inline reply mark, for rendering. */
    static String body(Entry e) {
        String t = e.text();
        // When a mark is present, its characters and the whitespace after them are cut off the
        // shown text.
        return ChatText.replyTarget(t) >= 0 ? t.substring(ChatText.replyMarkLength(t)).stripLeading() : t;
    }

    private static Entry find(long channel, long id) {
        Chan c = channels.get(channel);
        if (c == null) return null;
        for (Entry e : c.list) if (e.id == id) return e;
        return null;
    }

    private static void onSnapshot(JsonObject o) {
        // The open channel is reopened after the rebuild if it still exists.
        long was = current;
        // Game lines that arrived before the snapshot are carried over.
        List<Entry> early = new ArrayList<>();
        // Must be gathered before reset, which clears the channel map holding these lines.
        Chan oldGame = gameChat();
        if (oldGame != null)
            oldGame.list.stream().filter(e -> "line".equals(e.kind)).forEach(early::add);
        reset();
        me = UUID.fromString(o.get("me").getAsString());
        game = o.get("game").getAsLong();
        for (JsonElement e : o.getAsJsonArray("spaces")) {
            JsonObject s = e.getAsJsonObject();
            spaces.put(s.get("id").getAsLong(), new Space(s.get("id").getAsLong(), s.get("kind").getAsString(),
                    s.get("name").getAsString(), s.get("public").getAsBoolean(),
                    s.has("icon") ? s.get("icon").getAsString() : null));
        }
        // Map keys in unread, reads and peerReads are channel ids as strings; ids for channels not
        // listed are skipped.
        for (JsonElement e : o.getAsJsonArray("channels")) channel(e.getAsJsonObject());
        o.getAsJsonObject("unread").entrySet().forEach(e -> {
            Chan c = channels.get(Long.parseLong(e.getKey()));
            if (c != null) c.unread = e.getValue().getAsInt();
        });
        o.getAsJsonObject("reads").entrySet().forEach(e -> {
            Chan c = channels.get(Long.parseLong(e.getKey()));
            if (c != null) c.lastRead = e.getValue().getAsLong();
        });
        o.getAsJsonObject("peerReads").entrySet().forEach(e -> {
            Chan c = channels.get(Long.parseLong(e.getKey()));
            if (c != null) c.peerRead = e.getValue().getAsLong();
        });
        mutes = o.getAsJsonArray("mutes");
        JsonObject f = o.getAsJsonObject("features");
        String images = f.get("images").getAsString();
        Packets.Features features = new Packets.Features(f.get("typing").getAsBoolean(),
                f.get("voice").getAsBoolean(), f.get("voiceMax").getAsInt(),
                !images.equals("off"), f.get("imageMaxKb").getAsInt(), images);
        Typing.onFeatures(features);
        VoiceClient.onFeatures(features);
        Images.onFeatures(features);
        Chan g = gameChat();
        if (g != null) {
            // Carried-over lines go in first, then held lines replay through line, so one arriving
            // within 150 ms of the last carried line folds into it.
            g.list.addAll(early);
            // Lines held back until the snapshot are replayed now.
            if (Session.pendingEarly != null) {
                Session.pendingEarly.forEach(Messenger::line);
                Session.pendingEarly = null;
            }
        }
        // select also requests history for the chosen channel if it has none loaded.
        select(channels.containsKey(was) ? was : game);
        // select only loads the channel it opens, so game chat history is requested here when
        // another channel is open.
        if (g != null && g.id != current) history(g); // load game chat history even when not open
    }

    private static Chan channel(JsonObject o) {
        long id = o.get("id").getAsLong();
        // computeIfAbsent keeps an existing Chan, so its loaded list, read marks and typing state
        // survive metadata updates.
        Chan c = channels.computeIfAbsent(id, k -> new Chan());
        c.id = id;
        c.space = o.get("space").getAsLong();
        c.kind = o.get("kind").getAsString();
        c.name = o.get("name").getAsString();
        c.topic = o.has("topic") ? o.get("topic").getAsString() : "";
        c.pos = o.get("pos").getAsInt();
        c.game = o.has("game") && o.get("game").getAsBoolean();
        c.perms = o.get("perms").getAsLong();
        // with and withName change only when present, so an update without them keeps the earlier
        // values.
        if (o.has("with")) { c.with = UUID.fromString(o.get("with").getAsString());
            c.withName = o.get("withName").getAsString(); }
        return c;
    }

    /**
     * Builds an entry from the server's short keys; optional keys fall back to 0, empty strings or
     * false.
     */
    private static Entry entry(JsonObject o) {
        Entry e = new Entry();
        e.id = o.get("i").getAsLong();
        e.channel = o.get("ch").getAsLong();
        if (o.has("u")) { e.sender = UUID.fromString(o.get("u").getAsString());
            e.name = o.get("n").getAsString(); }
        e.kind = o.get("k").getAsString();
        // The body is a JSON string inside the JSON; if it does not parse to an object the body
        // becomes empty and text() gives "".
        try { e.body = JsonParser.parseString(o.get("b").getAsString()).getAsJsonObject(); }
        catch (RuntimeException ex) { e.body = new JsonObject(); }
        e.replyTo = o.has("r") ? o.get("r").getAsLong() : 0;
        e.time = o.get("t").getAsLong();
        e.edited = o.has("e") ? o.get("e").getAsLong() : 0;
        e.reactions = o.has("rx") ? o.get("rx").getAsString() : "";
        // The mere presence of "rd" marks the replied-to message as gone.
        e.replyGone = o.has("rd");
        e.pollCounts = o.has("pc") ? o.get("pc").getAsString() : "";
        e.myVote = o.has("pm") ? o.get("pm").getAsInt() : 0;
        if ("system".equals(e.kind) && e.body.has("c")) {
            // System messages carry a serialized component; decode it with the client's registries.
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            try {
                // With no connection there are no registries to decode with, so the line shows as
                // empty.
                e.raw = conn == null ? Component.literal("")
                        : ServerCompat.fromJson(e.body.get("c").getAsString(), conn.registryAccess());
            } catch (RuntimeException ex) {
                // A malformed component shows as empty.
                e.raw = Component.literal("");
            }
        }
        return e;
    }

    private static void onMsg(JsonObject o, String nonce) {
        Entry e = entry(o);
        Chan c = channels.get(e.channel);
        // Messages for channels not in the map are dropped.
        if (c == null) return;
        e.arrived = System.currentTimeMillis();
        boolean replaced = false;
        // An empty nonce means the message is not an echo of one of our sends.
        if (!nonce.isEmpty()) {
            // Our own echo replaces the pending copy in place.
            for (int i = 0; i < c.list.size(); i++)
                if (nonce.equals(c.list.get(i).nonce)) { c.list.set(i, e); replaced = true; break; }
        }
        // Appended when no pending copy matched, for example after dropStale already removed it.
        if (!replaced) c.list.add(e);
        c.typing.remove(e.sender); // a sent message also clears their hint
        if (e.mine() && "images".equals(e.kind)) Images.sent();
        // Example: a message from someone else in the open channel while the feed is scrolled up
        // counts as unread but makes no chime, since only DMs other than the open one chime.
        if (!e.mine() && (c.id != current || !Feed.atBottom() || !Feed.visible())) {
            c.unread++;
            // Chime only for DMs that are not the open channel.
            if (c.dm() && c.id != current) ping();
        }
        // Mention and reply notices apply only to named senders in space channels, never in DMs.
        if (!e.mine() && e.name != null && !c.dm()) {
            Entry answered = byId(replyOf(e));
            // A mention notifies first; otherwise a reply to one of our messages.
            if ("text".equals(e.kind) && ChatDecor.mentionsMe(Component.literal(e.text()), e.name))
                ChatDecor.notifyMention(e.name);
            else if (answered != null && answered.mine()) ChatDecor.notifyReply(e.name);
        }
        Feed.arrived(c);
    }

    private static void ping() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.4F, 0.8F));
    }

    private static void onPage(Proto.Page p) {
        Chan c = channels.get(p.channel());
        if (c == null) return;
        // Clearing loading lets history send the next request; more decides whether there is one.
        c.loading = false;
        c.loaded = true;
        c.more = p.more();
        // Skip entries already present, keeping the first copy seen.
        List<Entry> older = new ArrayList<>();
        for (JsonElement el : JsonParser.parseString(p.json()).getAsJsonArray()) {
            Entry e = entry(el.getAsJsonObject());
            // Skips ids already loaded, such as a live message that arrived through onMsg while
            // this page was in flight.
            if (find(c.id, e.id) == null) older.add(e);
        }
        // The page goes in front of everything loaded, keeping its own order.
        c.list.addAll(0, older);
        Feed.changed();
    }

    /** A server chat line, stored as its Component in the game channel. */
    static void line(Component content) {
        Chan c = gameChat();
        // Before a snapshot names the game channel there is nowhere to store the line, so it is
        // dropped here.
        if (c == null) return;
        long now = System.currentTimeMillis();
        Entry last = c.list.isEmpty() ? null : c.list.get(c.list.size() - 1);
        // Lines arriving within 150ms of the most recent one fold into the
        // same entry, up to 60 lines.
        if (last != null && "line".equals(last.kind)
                && now - last.arrived < 150L && last.lines < 60) {
            last.raw = Component.empty().append(last.raw).append("\n").append(content);
            last.lines++;
            last.arrived = now;
            CommandAnswer.line(last);
            return;
        }
        Entry e = new Entry();
        e.channel = c.id;
        e.kind = "line";
        e.raw = content;
        e.time = e.arrived = System.currentTimeMillis();
        c.list.add(e);
        // Game chat keeps at most 2000 entries, dropping the oldest; folded lines do not add
        // entries.
        if (c.list.size() > 2000) c.list.remove(0);
        CommandAnswer.line(e);
        Feed.arrived(c);
    }

    /** Make a channel the open one, loading its recent history once. */
    static void select(long id) {
        Chan c = channels.get(id);
        if (c == null) return;
        current = id;
        Feed.toBottom();
        // History is requested only until the first page arrives; later selections reuse the
        // loaded list.
        if (!c.loaded) history(c);
    }

    /** Request another page: plain history when fresh, before-cursor once loaded. */
    static void history(Chan c) {
        // Stops while a request is in flight, or once loaded with no more pages; && binds tighter
        // than ||.
        if (c.loading || c.loaded && !c.more) return;
        c.loading = true;
        // Cursor 0 asks for the latest page; after that, the oldest loaded server id pages further
        // back.
        Net.toServer(new Proto.History(c.id, c.loaded ? c.oldest() : 0));
    }

    /** Fetch the next older page of the open channel. */
    static void older() {
        Chan c = open();
        // The oldest() check avoids resending cursor 0, which would fetch the latest page again.
        if (c != null && c.loaded && c.more && c.oldest() > 0) history(c);
    }

    static void read() {
        Chan c = open();
        if (c == null) return;
        c.unread = 0;
        long newest = c.newest();
        // The read mark is sent only when it advances: with lastRead 40 and newest 42 it sends 42,
        // and a repeat call sends nothing.
        if (newest > c.lastRead) {
            c.lastRead = newest;
            Net.toServer(new Proto.Read(c.id, newest));
        }
    }

    private static int nextNonce = 0;

    /**
     * Base-36 time plus a counter that is never reset, so two calls in the same nanosecond still
     * differ.
     */
    private static String nonce() { return Long.toString(System.nanoTime(), 36) + nextNonce++; }

    // --- reactions, decoded from the packed "emoji:names;" string ---

    record Reaction(String emoji, List<String> names) {
        boolean mine() {
            LocalPlayer p = Minecraft.getInstance().player;
            // Matched by the local player's profile name, not by UUID.
            return p != null && names.contains(p.getGameProfile().name());
        }
    }

    static List<Reaction> reactions(String data) {
        List<Reaction> list = new ArrayList<>();
        if (data == null || data.isEmpty()) return list;
        for (String part : data.split(";")) {
            int c = part.indexOf(':');
            // "x:a,b;y:c" gives ("x", [a, b]) and ("y", [c]); parts with no colon, or a colon
            // first, are skipped.
            if (c > 0) list.add(new Reaction(part.substring(0, c), Arrays.asList(part.substring(c + 1).split(","))));
        }
        return list;
    }

    // --- outgoing actions ---

    static void react(long id, String emoji) {
        Prefs.usedReaction(emoji);
        Net.toServer(new Proto.React(id, emoji));
    }

    /** While muted here, show the mute hint instead of sending. */
    static boolean muted() {
        // A value of zero or less means not muted here; otherwise the hint shows on the overlay
        // and true tells callers to drop the action.
        if (Muted.here() <= 0) return false;
        Minecraft.getInstance().gui.hud.setOverlayMessage(
                Muted.hint().copy().withStyle(s -> s.withColor(0xE0707A)), false);
        return true;
    }

    /** Drop pending copies nobody answered for, so a lost post does not leave
        the user waiting forever on our side either. */
    static void dropStale(Chan c) {
        long now = System.currentTimeMillis();
        // Looks back over the last 30 entries at most, removing pending copies older than 15 s;
        // going backwards keeps unvisited indices valid after a removal.
        for (int i = c.list.size() - 1, seen = 0; i >= 0 && seen < 30; i--, seen++) {
            Entry e = c.list.get(i);
            if (!e.nonce.isEmpty() && now - e.arrived > 15000L) c.list.remove(i);
        }
    }

    /** Shared: a locally shown pending copy with its own nonce. */
    private static void pending(Chan c, String kind, JsonObject body, String nonce, long reply) {
        // Left at id 0, so it is ignored by newest, oldest and byId until the echo replaces it.
        Entry e = new Entry();
        e.channel = c.id;
        e.sender = me;
        var p = Minecraft.getInstance().player;
        e.name = p == null ? "" : p.getGameProfile().name();
        e.kind = kind;
        e.body = body;
        e.nonce = nonce;
        e.replyTo = reply;
        e.time = e.arrived = System.currentTimeMillis();
        c.list.add(e);
        Feed.arrived(c);
    }

    /** A text send from either chat UI: shown at once, then reconciled. */
    static boolean sendText(String text, long reply) {
        Chan c = open();
        // Returning true marks the text as handled, so the caller does not send it elsewhere
        // though nothing was posted.
        if (c != null && muted()) return true; // handled: do not talk into the void
        // false hands the text back to the caller when no channel is open or game chat is open.
        if (c == null || c.game) return false; // game chat is the game's own
        String n = nonce();
        JsonObject b = new JsonObject();
        b.addProperty("t", text);
        pending(c, "text", b, n, reply);
        // Text is posted as the plain string, while polls and stickers post their JSON body.
        Net.toServer(new Proto.Post(c.id, n, "text", text, reply));
        return true;
    }

    static void sendPoll(String question, List<String> options, boolean multi, long reply) {
        Chan c = open();
        if (c == null || muted()) return;
        String n = nonce();
        JsonObject b = new JsonObject();
        b.addProperty("q", question);
        JsonArray arr = new JsonArray();
        options.forEach(arr::add);
        b.add("o", arr);
        // The "m" flag is only written for multiple-choice polls.
        if (multi) b.addProperty("m", true);
        pending(c, "poll", b, n, reply);
        Net.toServer(new Proto.Post(c.id, n, "poll", b.toString(), reply));
    }

    /** Post a sticker from a pack. */
    static void sendSticker(String pack, String id, long reply) {
        Chan c = open();
        if (c == null || muted()) return;
        String n = nonce();
        JsonObject b = new JsonObject();
        b.addProperty("p", pack);
        b.addProperty("s", id);
        pending(c, "sticker", b, n, reply);
        Net.toServer(new Proto.Post(c.id, n, "sticker", b.toString(), reply));
    }

    static void typing() {
        Chan c = open();
        if (c != null) Net.toServer(new Proto.Typing(c.id));
    }

    static void openDm(UUID player) {
        // An already known DM opens at once; otherwise the request goes out and ChannelUp opens
        // the reply.
        for (Chan c : channels.values())
            if (c.dm() && player.equals(c.with)) { select(c.id); return; }
        dmWanted = player;
        Net.toServer(new Proto.OpenDm(player));
    }

    /** Recently typing channel members, for a live indicator. */
    static List<String> typingHere() {
        Chan c = open();
        List<String> out = new ArrayList<>();
        if (c == null) return out;
        long now = System.currentTimeMillis();
        c.typing.forEach((id, t) -> {
            // Our own typing is excluded, and a player with no stored name shows as "?".
            if (now - t < 4000 && !id.equals(me)) out.add(c.typingNames.getOrDefault(id, "?"));
        });
        return out;
    }
}
