/*
 * Runs the server side of the chat from in-memory maps of spaces, channels, private-chat pairs,
 * space members, roles, member roles and channel overrides. The constructor fills these maps from
 * the store on the database executor, and permission checks and routing then read only the maps.
 * handle takes every player packet; until Hello puts the player in clients, all other packets are
 * dropped. Most handlers check permissions and cooldowns on the calling thread, read or write the
 * store through db, then hand back through platform.execute to check permissions again and send
 * packets to the channel's viewers. New message, channel, space and role ids come from atomic
 * counters seeded from the stored maxima, so an id is handed out before its row is saved.
 */
package com.evletor.ingamemessenger.core.hub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evletor.ingamemessenger.core.protocol.Packet;
import com.evletor.ingamemessenger.core.protocol.Packets;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.core.protocol.Protocol;
import com.evletor.ingamemessenger.core.server.PollBook;
import com.evletor.ingamemessenger.core.server.ServerPlatform;
import com.evletor.ingamemessenger.core.server.ServerSettings;
import com.evletor.ingamemessenger.core.server.StickerStore;
import com.evletor.ingamemessenger.core.storage.Storage;
import com.evletor.ingamemessenger.core.storage.Store;
import com.evletor.ingamemessenger.core.text.ChatText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/**
 * The server side of the chat. It keeps spaces, channels, roles and members in memory, takes packets from
 * players, stores messages through the database thread and sends packets to the players allowed to see them.
 */
public final class Hub {
    /** The upper limit for one message. */
    public static final int MAX_TEXT = 2000;

    /**
     * Accepts either one digit from 0 to 7, or two parts of 1 to 64 letters, digits, underscores
     * or hyphens joined by one slash. For example "3" and "cats/wave" match, while "8", "a/b/c"
     * and an empty string do not.
     */
    private static final Pattern EMOJI = Pattern.compile("[0-7]|[A-Za-z0-9_\\-]{1,64}/[A-Za-z0-9_\\-]{1,64}");

    /**
     * The helper objects built in the constructor get this Hub, and they read these
     * package-private fields directly.
     */
    final ServerPlatform platform;
    final Storage storage;
    final Store store;
    final StickerStore stickers;
    final Moderation moderation;
    final Voices voices;
    final Albums albums;
    /**
     * Builds the JSON body of new polls in post; counting votes is done through PollBook's static
     * helpers and the store.
     */
    private final PollBook polls = new PollBook();

    // In-memory copy of the database's spaces, channels, members and roles
    private final Map<Long, Store.Space> spaces = new ConcurrentHashMap<>();
    /**
     * Keyed by channel id. It also holds private chats, which openDm creates with space id 0.
     */
    private final Map<Long, Store.Channel> channels = new ConcurrentHashMap<>();
    /**
     * Maps a channel id to its stored member list, from store.channelMembers or from openDm, which
     * puts the two players in the order they were passed.
     */
    private final Map<Long, List<UUID>> dmPlayers = new ConcurrentHashMap<>();
    /**
     * Keyed by the pair() string of two players. Only member lists of exactly two players get an
     * entry, so a private chat can be found from either side.
     */
    private final Map<String, Long> dmOf = new ConcurrentHashMap<>();
    /**
     * Space id to member set. The sets are concurrent because hello adds to the main space's set
     * while other threads read it.
     */
    private final Map<Long, Set<UUID>> members = new ConcurrentHashMap<>();
    private final Map<Long, Store.Role> roles = new ConcurrentHashMap<>();
    /**
     * Player to role ids across all spaces; perms keeps only the roles of the space being checked.
     */
    private final Map<UUID, List<Long>> memberRoles = new ConcurrentHashMap<>();
    /**
     * Channel id to its permission overrides, all passed to Perms.inChannel together.
     */
    private final Map<Long, List<Store.Override>> overrides = new ConcurrentHashMap<>();

    /**
     * Each counter holds the next id to hand out; getAndIncrement claims an id in memory before
     * any save.
     */
    private final AtomicLong nextMessage = new AtomicLong(1);
    private final AtomicLong nextChannel = new AtomicLong(1);
    /**
     * Starts at 2 and load keeps it at 2 or higher, even when the spaces table is empty.
     */
    private final AtomicLong nextSpace = new AtomicLong(2);
    private final AtomicLong nextRole = new AtomicLong(1);

    // Players with the mod, and players who were greeted but haven't answered yet.
    private final Set<UUID> clients = ConcurrentHashMap.newKeySet();
    /**
     * Player to the time in milliseconds that the Welcome was sent. hello, left or the tick after
     * 5 seconds removes the entry.
     */
    private final Map<UUID, Long> unanswered = new ConcurrentHashMap<>();
    // The display name last sent for each player, to tell when it changed.
    private final Map<UUID, String> shown = new ConcurrentHashMap<>();
    // When each player last did each rate-limited action.
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
    /** The clock used for cooldowns and polls. */
    LongSupplier clock = System::currentTimeMillis;

    // The main space's icon, cached by the configured path.
    private String iconPath;
    /**
     * Null when the path is empty, is not a regular file, is too large or could not be read.
     */
    private String iconData;

    /**
     * Order matters here: moderation must exist before load runs, because load ends with
     * moderation.load, and voices and albums are built only once the maps are full.
     */
    public Hub(ServerPlatform platform, Storage storage) {
        this.platform = platform;
        this.storage = storage;
        this.store = storage.store;
        this.stickers = new StickerStore(platform.configDir(), platform::info);
        this.moderation = new Moderation(this);
        // Runs load on the storage executor and blocks with join until it finishes. A failure is
        // wrapped in IllegalStateException and reaches the caller through join as a
        // CompletionException, so the Hub is never built half loaded.
        CompletableFuture.runAsync(() -> {
            try { load(); } catch (Exception e) { throw new IllegalStateException("Can't open the chat database: " + e, e); }
        }, storage.db).join();
        this.voices = new Voices(this);
        this.albums = new Albums(this);
    }

    /**
     * Runs on the storage executor; it seeds the main space on first use, then copies every table
     * into the maps and sets the id counters.
     */
    private void load() throws Exception {
        store.init();
        long now = System.currentTimeMillis();
        // With no main space stored, it creates the main space, a text channel with id 1 marked as
        // game chat, and a position-0 role with id 1, which everyoneRole then finds.
        if (store.space(Store.MAIN) == null) {
            store.addSpace(new Store.Space(Store.MAIN, "main", "Server", null, null, true, now));
            store.addChannel(new Store.Channel(1, Store.MAIN, "text", "general", "", 0, true, now));
            // The everyone role of the main space.
            store.addRole(new Store.Role(1, Store.MAIN, "@everyone", 0, 0, Perms.EVERYONE));
        }
        store.allSpaces().forEach(s -> spaces.put(s.id(), s));
        store.allChannels().forEach(c -> channels.put(c.id(), c));
        // Every stored channel member list goes into dmPlayers. Only lists of exactly two players
        // become dmOf keys.
        store.channelMembers().forEach((id, players) -> {
            dmPlayers.put(id, players);
            if (players.size() == 2) dmOf.put(pair(players.get(0), players.get(1)), id);
        });
        // Two passes over store.members: the first creates an empty concurrent set for each space,
        // the second fills it.
        store.members().forEach((id, players) -> members.put(id, ConcurrentHashMap.newKeySet()));
        store.members().forEach((id, players) -> members.get(id).addAll(players));
        store.roles().forEach(r -> roles.put(r.id(), r));
        // Copies the stored player-to-roles map as is; perms filters it by space each time.
        memberRoles.putAll(store.memberRoles());
        store.overrides().forEach(o -> overrides.computeIfAbsent(o.channelId(), k -> new ArrayList<>()).add(o));
        // Each counter becomes the stored maximum plus one. For example, a largest message id of
        // 41 makes the next message 42.
        nextMessage.set(store.maxId("messages") + 1);
        nextChannel.set(store.maxId("channels") + 1);
        // The floor of 2 applies when the stored maximum is 0 or 1. For example, a maximum of 0
        // gives 2 and a maximum of 5 gives 6.
        nextSpace.set(Math.max(2, store.maxId("spaces") + 1));
        nextRole.set(store.maxId("roles") + 1);
        moderation.load(store.mutes());
    }

    /** Runs a task on the database thread and logs a failure. */
    void db(String what, Task task) {
        // Any exception from the task is caught and logged with its label. A failed write is
        // neither retried nor reported to the caller, and the executor keeps running later tasks.
        storage.db.execute(() -> {
            try { task.run(); }
            catch (Exception e) { platform.warn("Chat storage: " + what + " failed: " + e); }
        });
    }

    /**
     * Like Runnable, but run may throw checked exceptions, which db catches.
     */
    interface Task { void run() throws Exception; }

    /** Reloads the stickers on a separate thread, then sends the new index to every client. */
    public void reloadStickers() {
        // Loading runs off the calling thread. The index is then sent through platform.execute to
        // each client present at that moment.
        Thread t = new Thread(() -> {
            stickers.load();
            platform.execute(() ->
                clients.forEach(c -> platform.send(c, new Packets.StickerIndex(stickers.index()))));
        }, "InGameMessenger stickers");
        // A daemon thread, so a slow load does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    public StickerStore stickers() { return stickers; }
    public Moderation moderation() { return moderation; }

    /** Closes the storage. */
    public void close() {
        storage.close();
    }

    // ----- The server tick -------------------

    /** Called every server tick. */
    public void tick() { tick(System.currentTimeMillis()); }

    /** The tick at the given time. */
    void tick(long now) {
        // Voice, album and moderation timers come first, then names(false) sends any display names
        // that changed since the last tick.
        voices.tick(now);
        albums.tick(now);
        moderation.tick(now);
        names(false);
        // Players that didn't answer the welcome within 5 seconds get the install hint once, if it's enabled.
        unanswered.forEach((id, t) -> {
            if (now - t > 5_000) {
                // remove returns non-null only to the thread that removes the entry, so the hint
                // is said at most once, even if hello or left removes the same player at the same
                // moment.
                if (unanswered.remove(id) != null && platform.settings().installHint()) {
                    platform.say(id, "ingamemessenger.plain.install",
                        "This server uses InGame Messenger. Install the mod to see stickers, voice messages, pictures and polls.");
                }
            }
        });
    }

    // ----- Lookups ----------

    static String pair(UUID a, UUID b) {
        // Puts the smaller UUID first, so pair(a, b) and pair(b, a) give the same key and a
        // private chat is found from either side.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /**
     * Returns the first channel flagged as game chat in map order; with several flagged ones,
     * which wins is not fixed. With none, it falls back to channel id 1.
     */
    public long gameChat() {
        for (Store.Channel c : channels.values()) if (c.gameChat()) return c.id();
        return 1;
    }

    Store.Channel channel(long id) { return channels.get(id); }

    /** The role at position 0 of a space, or 0 if there is none. */
    private long everyoneRole(long space) {
        // With several position-0 roles in one space, the one returned depends on map order.
        return roles.values().stream().filter(r -> r.spaceId() == space && r.pos() == 0)
            .mapToLong(Store.Role::id).findFirst().orElse(0);
    }

    /** The permission bits of {@code player} in a channel, according to {@link Perms}. Operators in the main space and space owners get all of them. */
    public long perms(UUID player, long channelId) {
        // An unknown channel gives 0, so every later Perms.has check fails.
        Store.Channel ch = channels.get(channelId);
        if (ch == null) return 0;
        // Both players of a private chat get the fixed DM bits; anyone else gets nothing.
        if (ch.dm()) {
            List<UUID> two = dmPlayers.get(ch.id());
            return two != null && two.contains(player) ? Perms.DM : 0;
        }
        Store.Space s = spaces.get(ch.spaceId());
        if (s == null) return 0;
        // && binds tighter than ||, so the operator rule holds only in the main space, while the
        // owner rule holds in any space.
        if (s.id() == Store.MAIN && platform.isOperator(player) || player.equals(s.owner())) return Perms.ALL;
        // Other spaces require membership; the main space does not, so every player there is
        // checked by roles.
        if (s.id() != Store.MAIN && !members.getOrDefault(s.id(), Set.of()).contains(player)) return 0;
        long everyone = everyoneRole(s.id());
        List<Long> mine = new ArrayList<>();
        List<Store.Role> mineRoles = new ArrayList<>();
        // Roles from other spaces, and ids whose role no longer exists, are skipped.
        for (long r : memberRoles.getOrDefault(player, List.of())) {
            Store.Role role = roles.get(r);
            if (role != null && role.spaceId() == s.id()) {
                mine.add(r);
                mineRoles.add(role);
            }
        }
        // If the space has no position-0 role, EVERYONE is used as the everyone role's bits.
        long p = Perms.base(roles.get(everyone) == null ? Perms.EVERYONE : roles.get(everyone).perms(), mineRoles);
        // Channel overrides are applied last, on top of the space-wide bits, using the everyone
        // role id, the player's role ids in this space and the player id.
        return Perms.inChannel(p, everyone, mine, player, overrides.getOrDefault(ch.id(), List.of()));
    }

    /** The clients allowed to view the channel. */
    List<UUID> viewers(long channelId) {
        List<UUID> out = new ArrayList<>();
        // Only players with the mod are listed, and perms is worked out again for each one on
        // every call.
        for (UUID id : clients) if (Perms.has(perms(id, channelId), Perms.VIEW)) out.add(id);
        return out;
    }

    void send(UUID player, Packet p) {
        // Players without the mod never get packets through this method.
        if (clients.contains(player)) platform.send(player, p);
    }

    /** Sends to those who can see the channel, and nobody else. */
    private void sendViewers(long channelId, Packet p) {
        for (UUID id : viewers(channelId)) platform.send(id, p);
    }

    /**
     * perms is worked out for the viewer, so the same channel gives different JSON to different
     * players. An empty topic and a false game flag are left out.
     */
    JsonObject channelJson(Store.Channel c, UUID viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id());
        o.addProperty("space", c.spaceId());
        o.addProperty("kind", c.kind());
        o.addProperty("name", c.name());
        if (!c.topic().isEmpty()) o.addProperty("topic", c.topic());
        o.addProperty("pos", c.pos());
        if (c.gameChat()) o.addProperty("game", true);
        o.addProperty("perms", perms(viewer, c.id()));
        if (c.dm()) {
            // For a private chat, it adds the id and name of the player who is not the viewer, or
            // "?" if the name is unknown.
            for (UUID u : dmPlayers.getOrDefault(c.id(), List.of())) {
                if (!u.equals(viewer)) {
                    o.addProperty("with", u.toString());
                    String n = nameOf(u);
                    o.addProperty("withName", n == null ? "?" : n);
                }
            }
        }
        return o;
    }

    // ----- Packets ----------------------

    /** Greets a joining player and waits for the mod's answer. */
    public void joined(UUID id) {
        // tick reads this time to decide when to show the install hint.
        unanswered.put(id, System.currentTimeMillis());
        // The protocol string here must match the one checked in hello().
        platform.send(id, new Packets.Welcome(Protocol.VERSION, platform.modVersion()));
    }

    public boolean hasClient(UUID id) { return clients.contains(id); }

    /** Forgets a player who left. */
    public void left(UUID id) {
        // Only session state is removed; space membership and stored data stay.
        clients.remove(id);
        unanswered.remove(id);
        shown.remove(id);
        voices.left(id);
        albums.left(id);
    }

    /**
     * Handles the handshake; it runs even for players already greeted.
     */
    private void hello(UUID id, String name, Packets.Hello h) {
        unanswered.remove(id);
        // On a mismatch the player is not added to clients, so handle drops their later packets.
        // Their unanswered entry is already gone, so they get no install hint either.
        if (!h.protocol().equals(Protocol.VERSION)) {
            // A different protocol: the player keeps plain chat.
            platform.info(name + " has InGame Messenger " + h.version() + ", the server " + platform.modVersion() + ": plain chat for them");
            return;
        }
        // A second Hello from a player already greeted does nothing more.
        if (!clients.add(id)) return;   // already greeted
        long now = System.currentTimeMillis();
        // Membership of the main space is set in memory at once; the stored row follows on the
        // database thread.
        members.computeIfAbsent(Store.MAIN, k -> ConcurrentHashMap.newKeySet()).add(id);
        String look = platform.shownName(id);
        db("player", () -> {
            store.seePlayer(id, name, look, now);
            store.addMember(Store.MAIN, id, now);
        });
        // Names go out before the snapshot; snapshot sends its own names packet later, from the
        // database thread's results.
        names(false);
        snapshot(id);
    }

    /**
     * Works in three steps: the viewable channels are chosen on the calling thread, unread counts,
     * read marks and names are read on the database thread, and the JSON is built back on the
     * platform thread. Spaces, names and features therefore reflect the state at that last step.
     */
    private void snapshot(UUID id) {
        List<Store.Channel> mine = new ArrayList<>();
        for (Store.Channel c : channels.values()) {
            if (Perms.has(perms(id, c.id()), Perms.VIEW)) mine.add(c);
        }
        List<Long> ids = mine.stream().map(Store.Channel::id).toList();
        db("snapshot", () -> {
            Map<Long, Integer> unread = store.unread(id, ids);
            Map<Long, Long> reads = store.readMarks(id);
            // How far the other side has read in each private chat.
            Map<Long, Long> peers = new HashMap<>();
            for (Store.Channel c : mine) {
                // For each private chat, keeps the read mark of a member other than the player.
                // With more than one other member, the last one read wins.
                if (c.dm()) store.readMarksOf(c.id()).forEach((p, mark) -> { if (!p.equals(id)) peers.put(c.id(), mark); });
            }
            Set<UUID> others = new HashSet<>();
            mine.stream().filter(Store.Channel::dm).forEach(c -> others.addAll(dmPlayers.getOrDefault(c.id(), List.of())));
            String names = store.shownNames(others);
            platform.execute(() -> {
                JsonObject o = new JsonObject();
                o.addProperty("me", id.toString());
                o.addProperty("game", gameChat());
                JsonArray sp = new JsonArray();
                for (Store.Space s : spaces.values()) {
                    // Same membership rule as perms: the main space is always listed, and other
                    // spaces only for members.
                    if (s.id() != Store.MAIN && !members.getOrDefault(s.id(), Set.of()).contains(id)) continue;
                    JsonObject so = new JsonObject();
                    so.addProperty("id", s.id());
                    so.addProperty("kind", s.kind());
                    so.addProperty("name", s.id() == Store.MAIN ? mainName() : s.name());
                    String icon = s.id() == Store.MAIN ? mainIcon() : null;
                    if (icon != null) so.addProperty("icon", icon);
                    so.addProperty("public", s.isPublic());
                    sp.add(so);
                }
                o.add("spaces", sp);
                JsonArray ch = new JsonArray();
                mine.forEach(c -> ch.add(channelJson(c, id)));
                o.add("channels", ch);
                o.add("unread", map(unread));
                o.add("reads", map(reads));
                o.add("peerReads", map(peers));
                o.add("features", features());
                o.add("mutes", moderation.json(id));
                // The snapshot, sticker index and names are sent in this order, and only if the
                // player is still a client.
                send(id, new Proto.Snapshot(o.toString()));
                send(id, new Packets.StickerIndex(stickers.index()));
                send(id, new Packets.Names(namesNow(names)));
            });
        });
    }

    /**
     * Turns a map with long keys into a JSON object with string keys and number values, which
     * unread, reads and peerReads all use.
     */
    private static JsonObject map(Map<Long, ? extends Number> m) {
        JsonObject o = new JsonObject();
        m.forEach((k, v) -> o.addProperty(String.valueOf(k), v));
        return o;
    }

    /** The main space's name: the configured one, else the first line of the MOTD, at most 40 characters. */
    String mainName() {
        // For example, with no server name set and a MOTD of "§aHello world\nsecond line", the
        // section-sign pairs are removed and the first line gives "Hello world". An empty result
        // falls back to "Server", and any name is cut to 40 characters.
        String n = platform.settings().serverName().strip();
        if (n.isEmpty()) {
            String motd = platform.motd().replaceAll("\u00a7.", "").split("\n", 2)[0].strip();
            n = motd.isEmpty() ? "Server" : motd;
        }
        return n.length() > 40 ? n.substring(0, 40) : n;
    }

    /** The configured icon as Base64, re-read when the path changes; files over 256 KiB are left out. */
    String mainIcon() {
        // The file is read again only when the configured path changes. A failed read leaves
        // iconData null, and because iconPath is already updated it is not tried again until the
        // path changes.
        String path = platform.settings().serverIcon().strip();
        if (!path.equals(iconPath)) {
            iconPath = path;
            iconData = null;
            try {
                Path f = Path.of(path);
                // 256 * 1024 is 262144 bytes; a larger file gives no icon.
                if (!path.isEmpty() && Files.isRegularFile(f) && Files.size(f) <= 256 * 1024) {
                    iconData = Base64.getEncoder().encodeToString(Files.readAllBytes(f));
                }
            } catch (Exception e) {
                platform.warn("Can't read the server's icon " + path + ": " + e);
            }
        }
        return iconData;
    }

    /**
     * Built again for each snapshot, so changed settings reach clients through featuresChanged.
     */
    JsonObject features() {
        ServerSettings s = platform.settings();
        JsonObject f = new JsonObject();
        f.addProperty("typing", s.typing());
        f.addProperty("voice", s.voiceOn());
        f.addProperty("voiceMax", s.voiceMaxSeconds());
        f.addProperty("images", albums.provider());
        f.addProperty("imageMaxKb", albums.maxKb());
        return f;
    }

    /** Sends every client a fresh snapshot. */
    public void featuresChanged() {
        // Sends a full snapshot to each client, not just the features.
        clients.forEach(this::snapshot);
    }

    /**
     * Saves and sends to every client the names of the online players whose display name changed,
     * or of all online players if {@code all}.
     */
    void names(boolean all) {
        // Sends changes only. A null display name is stored as "", so null and "" count as the
        // same. On a player's first call there is no earlier value, so they count as changed.
        List<UUID> changed = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (ServerPlatform.ChatPlayer p : platform.online()) {
            String look = platform.shownName(p.id());
            String was = shown.put(p.id(), look == null ? "" : look);
            if (all || !(look == null ? "" : look).equals(was)) {
                changed.add(p.id());
                // The save for each changed player goes to the database thread before the packet
                // is sent.
                db("player", () -> store.seePlayer(p.id(), p.name(), look, now));
            }
        }
        if (changed.isEmpty()) return;
        StringBuilder b = new StringBuilder();
        // One line per player, "id<TAB>name<TAB>display name", lines joined by newlines. Players
        // whose name is null are saved but left out of the packet.
        for (UUID id : changed) {
            String name = platform.nameOf(id);
            if (name != null) {
                b.append(b.length() > 0 ? "\n" : "").append(id)
                    .append('\t').append(name).append('\t').append(shown.getOrDefault(id, ""));
            }
        }
        clients.forEach(c -> platform.send(c, new Packets.Names(b.toString())));
    }

    /** The stored names plus the current display names of the online players. */
    private String namesNow(String stored) {
        // Appends a line for each online player with a non-empty display name after the stored
        // lines, so one player may appear twice; the later line comes from the live value.
        StringBuilder b = new StringBuilder(stored);
        shown.forEach((id, look) -> {
            String name = platform.nameOf(id);
            if (!look.isEmpty() && name != null) b.append(b.length() > 0 ? "\n" : "").append(id).append('\t').append(name).append('\t').append(look);
        });
        return b.toString();
    }

    /** Dispatches a packet from a player; before the handshake only Hello is taken. */
    public void handle(UUID player, Packet packet) {
        // Packets from players the platform no longer knows by name are dropped, Hello included.
        String name = platform.nameOf(player);
        if (name == null) return;   // no longer online
        if (packet instanceof Packets.Hello h) { hello(player, name, h); return; }
        // Every branch below this line is reached only after a successful handshake.
        if (!clients.contains(player)) return;
        if (packet instanceof Proto.History p) history(player, p);
        else if (packet instanceof Proto.Post p) post(player, name, p);
        else if (packet instanceof Proto.Edit p) edit(player, p);
        else if (packet instanceof Proto.Delete p) delete(player, p);
        else if (packet instanceof Proto.React p) react(player, name, p);
        else if (packet instanceof Proto.Read p) read(player, p);
        else if (packet instanceof Proto.Typing p) typing(player, name, p);
        else if (packet instanceof Proto.Vote p) vote(player, p);
        else if (packet instanceof Proto.Find p) find(player, p);
        else if (packet instanceof Proto.OpenDm p) openDm(player, p.player());
        else if (packet instanceof Proto.TestPeer p) testPeer(player, name, p.action());
        else if (packet instanceof Proto.VoiceUp p) voices.start(player, p);
        else if (packet instanceof Packets.VoiceChunk p) voices.chunk(player, name, p);
        else if (packet instanceof Packets.VoiceGet p) voices.get(player, p);
        else if (packet instanceof Proto.AlbumUp p) albums.album(player, p);
        else if (packet instanceof Packets.ImageStart p) albums.start(player, p);
        else if (packet instanceof Packets.ImageChunk p) albums.chunk(player, name, p);
        else if (packet instanceof Proto.LinksUp p) albums.links(player, name, p);
        else if (packet instanceof Packets.ImageGet p) albums.get(player, p);
        else if (packet instanceof Packets.StickerGet p) {
            // A missing sticker is answered with an empty byte array rather than no answer.
            byte[] data = stickers.image(p.pack(), p.id(), p.thumb());
            send(player, new Packets.StickerData(p.pack(), p.id(), p.thumb(),
                data == null ? new byte[0] : data));
        }
    }

    /** Rate limit: whether the action may run now; if so, the time is recorded. */
    boolean cooled(UUID who, String what, long ms) {
        // The key is the player's UUID followed by the action name. With a 250 ms limit, a post at
        // 1000 passes, one at 1200 is refused (200 < 250), and one at 1250 passes. A refused
        // attempt does not reset the time.
        long now = clock.getAsLong();
        String key = who + what;
        Long last = cooldowns.get(key);
        if (last != null && now - last < ms) return false;
        cooldowns.put(key, now);
        return true;
    }

    // ----- History, messages, reactions, read marks --------------

    private void history(UUID who, Proto.History h) {
        // The cooldown key includes the channel id, so paging through several channels at once is
        // not blocked.
        if (!Perms.has(perms(who, h.channel()), Perms.VIEW)) return;
        if (!cooled(who, "history" + h.channel(), 200)) return;
        db("history page", () -> {
            Store.Page page = store.page(h.channel(), h.before());
            List<Long> ids = page.messages().stream().map(Store.Message::id).toList();
            Map<Long, String> rx = store.reactions(ids);
            // Replies whose original message was deleted get marked.
            List<Long> replies = page.messages().stream().map(Store.Message::replyTo)
                .filter(r -> r > 0).toList();
            // Reply targets that are deleted get "rd" on the reply; replyTo 0 means no reply and
            // is filtered out first.
            List<Long> gone = store.deletedOf(replies);
            JsonArray arr = new JsonArray();
            Set<UUID> senders = new HashSet<>();
            for (Store.Message m : page.messages()) {
                JsonObject o = Store.json(m);
                if (rx.containsKey(m.id())) o.addProperty("rx", rx.get(m.id()));
                if (gone.contains(m.replyTo())) o.addProperty("rd", true);
                if ("poll".equals(m.kind())) {
                    // Each poll on the page gets its counts and this player's own vote bits, one
                    // store query each.
                    o.addProperty("pc", store.pollCounts(m.id(), PollBook.options(m.body())));
                    o.addProperty("pm", store.vote(m.id(), who));
                }
                if (m.sender() != null) senders.add(m.sender());
                arr.add(o);
            }
            // Only the senders on this page are looked up. Names are sent before the page so the
            // client can show them.
            String names = store.shownNames(senders);
            platform.execute(() -> {
                if (!names.isEmpty()) send(who, new Packets.Names(names));
                send(who, new Proto.Page(h.channel(), h.before(), page.more(), arr.toString()));
            });
        });
    }

    /** Whether {@code who} can view {@code channelId} with the {@code need} permission and isn't muted there. */
    boolean mayPost(UUID who, long channelId, long need) {
        // With need 0, only VIEW is checked, as edit uses it.
        long p = perms(who, channelId);
        // VIEW is checked together with the needed bit.
        if (!Perms.has(p, Perms.VIEW | need)) return false;
        Store.Channel ch = channels.get(channelId);
        // Mutes are applied after the permission bits.
        return moderation.mayWrite(who, ch);
    }

    private void post(UUID who, String name, Proto.Post p) {
        Store.Channel ch = channels.get(p.channel());
        if (ch == null) return;
        switch (p.kind()) {
            case "text" -> {
                String text = p.body().strip();
                // The game-chat channel refuses text posts here; game chat lines come in through
                // chatLine. The conditions short-circuit, so the cooldown is recorded only when
                // every other check passes.
                if (ch.gameChat() || !ChatText.isPlainText(text, MAX_TEXT)
                        || !mayPost(who, ch.id(), Perms.SEND) || !cooled(who, "post", 250)) return;
                JsonObject b = new JsonObject();
                b.addProperty("t", text);
                deliver(who, name, ch, "text", b.toString(), text, p.replyTo(), p.nonce());
            }
            case "sticker" -> {
                JsonObject b;
                try { b = JsonParser.parseString(p.body()).getAsJsonObject(); }
                catch (RuntimeException e) { return; }
                // A missing "p" or "s" becomes an empty string, which the sticker lookup below
                // then has to reject.
                String pack = b.has("p") ? b.get("p").getAsString() : "";
                String id = b.has("s") ? b.get("s").getAsString() : "";
                // The sticker has to exist on the server.
                if (stickers.image(pack, id, true) == null
                        || !mayPost(who, ch.id(), Perms.SEND)) return;
                if (!cooled(who, "sticker", platform.settings().stickerCooldownMs())) return;
                // Only the pack and sticker fields are copied into a new body, so any other fields
                // the client sent are dropped.
                JsonObject clean = new JsonObject();
                clean.addProperty("p", pack);
                clean.addProperty("s", id);
                deliver(who, name, ch, "sticker", clean.toString(), null, p.replyTo(), p.nonce());
            }
            case "poll" -> {
                String json;
                try {
                    JsonObject b = JsonParser.parseString(p.body()).getAsJsonObject();
                    StringBuilder opts = new StringBuilder();
                    // Options are joined with newlines, so any newline inside an option becomes a
                    // space.
                    b.getAsJsonArray("o").forEach(e -> opts.append(e.getAsString().replace('\n', ' ')).append('\n'));
                    // Without SEND permission json stays null and the post is dropped; compose may
                    // also return null. A malformed body throws and is caught below.
                    json = mayPost(who, ch.id(), Perms.SEND)
                        ? polls.compose(who, b.get("q").getAsString(), opts.toString(),
                            b.has("m") && b.get("m").getAsBoolean(), clock.getAsLong()) : null;
                } catch (RuntimeException e) { return; }
                if (json == null) return;
                // The question is read back from the composed JSON and stored as the poll's plain
                // text.
                String q = JsonParser.parseString(json).getAsJsonObject().get("q").getAsString();
                deliver(who, name, ch, "poll", json, q, p.replyTo(), p.nonce());
            }
            default -> { }
        }
    }

    /** Stores a new message, sends it to the viewers and, in the game chat, tells the players without the mod. */
    Store.Message deliver(UUID who, String name, Store.Channel ch, String kind, String body, String plain,
                          long replyTo, String nonce) {
        // The id is claimed before the save, and the message is sent to viewers without waiting
        // for the save to finish.
        long id = nextMessage.getAndIncrement();
        // A reply id is kept only if it is positive and lower than the new id. For example, new id
        // 50 with replyTo 60 gives 0.
        long reply = replyTo > 0 && replyTo < id ? replyTo : 0;
        Store.Message m = new Store.Message(id, ch.id(), who, name, kind, body, reply, System.currentTimeMillis(), 0, false);
        db("saving message " + id, () -> store.addMessage(m, plain));
        String json = Store.json(m).toString();
        // The client's nonce is echoed only to the sender; other viewers get an empty string.
        for (UUID v : viewers(ch.id())) platform.send(v, new Proto.Msg(json, v.equals(who) && nonce != null ? nonce : ""));
        // Text lines are not repeated here, so only non-text game-chat messages reach players
        // without the mod this way.
        if (ch.gameChat() && !kind.equals("text") && platform.settings().plainLines()) plainLine(who, name, kind, body, plain);
        return m;
    }

    /** A plain chat line about a message, for the online players without the mod. */
    private void plainLine(UUID who, String name, String kind, String body, String plain) {
        // Players with the mod are skipped. A configured text for the kind replaces the built-in
        // line.
        for (ServerPlatform.ChatPlayer p : platform.online()) {
            if (clients.contains(p.id())) continue;
            String own = platform.settings().plainText(kind);
            if (!own.isEmpty()) { platform.say(p.id(), "ingamemessenger.plain." + kind, own, name); continue; }
            switch (kind) {
                case "sticker" -> platform.sayAs(p.id(), who, name, "ingamemessenger.plain.sticker_body", "[sticker]");
                case "voice" -> {
                    // Rounds to whole seconds with at least 1. For example, 1400 ms gives 1, 2600
                    // ms gives 3 and 400 ms gives 0, raised to 1.
                    int ms = JsonParser.parseString(body).getAsJsonObject().get("ms").getAsInt();
                    platform.sayAs(p.id(), who, name, "ingamemessenger.plain.voice_body",
                        "[voice message, %s s]", String.valueOf(Math.max(1, Math.round(ms / 1000f))));
                }
                case "images" -> {
                    JsonObject b = JsonParser.parseString(body).getAsJsonObject();
                    int n = b.getAsJsonArray("i").size();
                    String caption = b.has("c") ? b.get("c").getAsString() : "";
                    if (n == 1) platform.sayAs(p.id(), who, name, "ingamemessenger.plain.picture_body", "[picture] %s", caption);
                    else platform.sayAs(p.id(), who, name, "ingamemessenger.plain.pictures_body",
                        "[%s pictures] %s", String.valueOf(n), caption);
                }
                case "poll" -> platform.sayAs(p.id(), who, name, "ingamemessenger.plain.poll_body",
                    "[poll] %s", plain == null ? "" : plain);
                default -> { }
            }
        }
    }

    /** Records a line from the game chat as a text message in the game chat channel. */
    public long chatLine(UUID who, String name, String text) {
        // Checks no permission itself; mayChat is a separate call. It uses the game-chat channel,
        // so text from plain chat reaches the mod's clients.
        Store.Channel ch = channels.get(gameChat());
        JsonObject b = new JsonObject();
        b.addProperty("t", text);
        return deliver(who, name, ch, "text", b.toString(), text, 0, null).id();
    }

    /** Stores a server line in the game chat, without a sender. */
    public void systemLine(String componentJson) {
        // Takes an id from the same message counter, but the line is only saved, not sent to any
        // client.
        long id = nextMessage.getAndIncrement();
        JsonObject b = new JsonObject();
        b.addProperty("c", componentJson);
        Store.Message m = new Store.Message(id, gameChat(), null, null, "system", b.toString(), 0,
            System.currentTimeMillis(), 0, false);
        db("saving server line " + id, () -> store.addMessage(m, null));
    }

    /** Whether this player may write to the game chat. */
    public boolean mayChat(UUID who) {
        return moderation.mayChat(who, channels.get(gameChat()));
    }

    /** Whether this player may run the command line. See {@link Moderation#mayCommand}. */
    public boolean mayCommand(UUID who, String line) {
        return moderation.mayCommand(who, line, channels.get(gameChat()));
    }

    /**
     * The length and plain-text check runs before any storage work. Ownership, kind and deleted
     * state are checked on the database thread.
     */
    private void edit(UUID who, Proto.Edit e) {
        String text = e.text().strip();
        if (!ChatText.isPlainText(text, MAX_TEXT)) return;
        db("edit", () -> {
            Store.Message m = store.message(e.id());
            if (m == null || m.deleted() || !"text".equals(m.kind()) || !who.equals(m.sender())) return;
            long now = System.currentTimeMillis();
            JsonObject b = new JsonObject();
            b.addProperty("t", text);
            platform.execute(() -> {
                // The edit of a sender who is muted or can no longer view the channel is neither
                // stored nor shown.
                if (!mayPost(who, m.channelId(), 0L)) return;
                db("edit", () -> store.editMessage(m.id(), b.toString(), text, now));
                sendViewers(m.channelId(), new Proto.Edited(m.id(), m.channelId(), b.toString(), now));
            });
        });
    }

    /**
     * The message is loaded on the database thread, permissions are checked on the platform
     * thread, then the delete is saved on the database thread again while viewers are told at
     * once.
     */
    private void delete(UUID who, Proto.Delete d) {
        db("delete", () -> {
            Store.Message m = store.message(d.id());
            if (m == null || m.deleted()) return;
            platform.execute(() -> {
                long p = perms(who, m.channelId());
                // The sender may delete their own message; others need MANAGE_MESSAGES; both need to view
                // the channel.
                if (!Perms.has(p, Perms.VIEW) || !(who.equals(m.sender()) || Perms.has(p, Perms.MANAGE_MESSAGES))) return;
                db("delete", () -> {
                    store.deleteMessage(m.id());
                    // Deleting a picture message also hands its body to albums.forget.
                    if ("images".equals(m.kind())) albums.forget(m.body());
                });
                sendViewers(m.channelId(), new Proto.Deleted(m.id(), m.channelId()));
            });
        });
    }

    private void react(UUID who, String name, Proto.React r) {
        // The emoji format and cooldown are checked before any storage work, so refused reactions
        // cost no database task.
        if (!EMOJI.matcher(r.emoji()).matches() || !cooled(who, "react", 150)) return;
        db("reaction", () -> {
            Store.Message m = store.message(r.id());
            if (m == null || m.deleted()) return;
            platform.execute(() -> {
                if (!mayPost(who, m.channelId(), Perms.REACT)) return;
                db("reaction", () -> {
                    store.toggleReaction(m.id(), who, name, r.emoji(), System.currentTimeMillis());
                    // The reaction summary is read right after the toggle in the same task, so it
                    // includes this change.
                    String reactions = store.reactions(List.of(m.id())).getOrDefault(m.id(), "");
                    platform.execute(() -> sendViewers(m.channelId(), new Proto.Reactions(m.id(), m.channelId(), reactions)));
                });
            });
        });
    }

    /**
     * Needs only VIEW, not REACT or SEND, and no mute check. The bits for the player are toggled
     * from their stored vote.
     */
    private void vote(UUID who, Proto.Vote v) {
        db("vote", () -> {
            Store.Message m = store.message(v.id());
            if (m == null || m.deleted() || !"poll".equals(m.kind())) return;
            int options = PollBook.options(m.body());
            // For example, a poll with 3 options accepts options 0 to 2.
            if (v.option() < 0 || v.option() >= options) return;
            platform.execute(() -> {
                if (!Perms.has(perms(who, m.channelId()), Perms.VIEW)) return;
                db("vote", () -> {
                    // PollBook.multi decides whether the toggle keeps other chosen options.
                    int bits = PollBook.toggle(store.vote(m.id(), who), v.option(), PollBook.multi(m.body()));
                    store.setVote(m.id(), who, bits);
                    String counts = store.pollCounts(m.id(), options);
                    platform.execute(() -> sendViewers(m.channelId(),
                        new Proto.PollState(m.id(), m.channelId(), counts, who, bits)));
                });
            });
        });
    }

    private void read(UUID who, Proto.Read r) {
        // upTo must be between 1 and the highest id handed out so far (nextMessage minus 1).
        if (!Perms.has(perms(who, r.channel()), Perms.VIEW) || r.upTo() <= 0 || r.upTo() >= nextMessage.get()) return;
        db("read mark", () -> {
            // When markRead returns false, nothing is sent.
            if (!store.markRead(who, r.channel(), r.upTo())) return;
            // Read marks are only sent out in private chats.
            Store.Channel ch = channels.get(r.channel());
            if (ch == null || !ch.dm()) return;
            platform.execute(() -> sendViewers(r.channel(), new Proto.ReadMark(r.channel(), who, r.upTo())));
        });
    }

    /**
     * Needs SEND, not only VIEW, and the typing setting turned on.
     */
    private void typing(UUID who, String name, Proto.Typing t) {
        if (!platform.settings().typing() || !Perms.has(perms(who, t.channel()), Perms.SEND)) return;
        // Viewers other than the typist get the notice directly, with nothing stored.
        if (!cooled(who, "typing", 800)) return;
        for (UUID v : viewers(t.channel())) {
            if (!v.equals(who)) platform.send(v, new Proto.TypingAt(t.channel(), who, name));
        }
    }

    /**
     * A channel of 0 searches every channel the player can view; otherwise only that one, and only
     * if viewable. At most 40 results come back.
     */
    private void find(UUID who, Proto.Find f) {
        if (!cooled(who, "find", 300)) return;
        List<Long> where = new ArrayList<>();
        for (Store.Channel c : channels.values()) {
            if ((f.channel() == 0 || c.id() == f.channel()) && Perms.has(perms(who, c.id()), Perms.VIEW)) where.add(c.id());
        }
        db("search", () -> {
            JsonArray arr = new JsonArray();
            for (Store.Message m : store.search(where, f.query(), 40)) arr.add(Store.json(m));
            platform.execute(() -> send(who, new Proto.Found(f.query(), arr.toString())));
        });
    }

    // ----- Private chats ---------------------

    /** Opens (or just finds) a private chat between the two players, tells them, and returns the channel id, or 0. */
    public long openDm(UUID who, UUID other) {
        // nameOf covers online players and, in dev mode, test peers; anyone else gives 0, as does
        // a chat with oneself.
        if (other.equals(who) || nameOf(other) == null) return 0;
        String key = pair(who, other);
        Long have = dmOf.get(key);
        if (have != null) {
            // For an existing chat, only the requester is told again.
            send(who, new Proto.ChannelUp(channelJson(channels.get(have), who).toString()));
            return have;
        }
        // The channel is put in the maps before the save, so it is usable at once.
        long id = nextChannel.getAndIncrement();
        Store.Channel ch = new Store.Channel(id, 0, "dm", "", "", 0, false, System.currentTimeMillis());
        channels.put(id, ch);
        dmPlayers.put(id, List.of(who, other));
        dmOf.put(key, id);
        db("private chat", () -> {
            store.addChannel(ch);
            store.addChannelMember(id, who);
            store.addChannelMember(id, other);
        });
        for (UUID u : List.of(who, other)) send(u, new Proto.ChannelUp(channelJson(ch, u).toString()));
        return id;
    }

    /** Dev mode: turns on the test peer, driven by TestPeer packets. */
    static final boolean DEV = Boolean.getBoolean("ingamemessenger.dev");
    /** The default test peer's id and name. */
    static final UUID PEER = UUID.nameUUIDFromBytes("ingamemessenger:test-peer".getBytes(StandardCharsets.UTF_8));
    /**
     * The test peer's name comes from a system property.
     */
    static final String PEER_NAME = System.getProperty("ingamemessenger.peer", "TestBot");
    /**
     * Starts with the default peer; "as <name>" adds further peers.
     */
    private final Map<UUID, String> peers = new ConcurrentHashMap<>(Map.of(PEER, PEER_NAME));
    /** The player whose next voice message is sent as a test peer, and that peer. */
    private volatile UUID peerVoice;
    /**
     * Volatile because testPeer sets these fields and voiceAsPeer reads and clears them.
     */
    private volatile Peer peerVoiceAs;

    /** A test peer. */
    record Peer(UUID id, String name) {}

    Peer voiceAsPeer(UUID who) {
        // A one-shot switch: the first matching call clears peerVoice, so only one voice message
        // is sent as the peer.
        if (DEV && who.equals(peerVoice)) {
            peerVoice = null;
            return peerVoiceAs;
        }
        return null;
    }

    private String nameOf(UUID id) {
        // Outside dev mode, test peers are ignored and only the platform is asked.
        String peer = DEV ? peers.get(id) : null;
        return peer != null ? peer : platform.nameOf(id);
    }

    private void testPeer(UUID who, String name, String action) {
        if (!DEV) return;
        // "as <name> <action>" acts as a peer with that name
        UUID pid = PEER;
        String pname = PEER_NAME;
        // For example, "as Bob say hi" gives pname "Bob", an id made from that name, and the
        // action "say hi".
        if (action.startsWith("as ")) {
            String[] p = action.split(" ", 3);
            pname = p[1];
            pid = UUID.nameUUIDFromBytes(("ingamemessenger:test-peer:" + pname).getBytes(StandardCharsets.UTF_8));
            peers.put(pid, pname);
            action = p.length > 2 ? p[2] : "";
        }
        // The action splits into at most three parts: the command, then up to two arguments, the
        // last one keeping its spaces.
        String[] a = action.split(" ", 3);
        Store.Channel game = channels.get(gameChat());
        try {
            switch (a[0]) {
                case "dm" -> {   // dm <text> - writes in a private chat with the player
                    long ch = openDm(who, pid);
                    // Cuts "dm " off the action to get the text; a bare "dm" throws, and the catch
                    // below logs it.
                    String text = action.substring(3);
                    JsonObject b = new JsonObject(); b.addProperty("t", text);
                    deliver(pid, pname, channels.get(ch), "text", b.toString(), text, 0, null);
                }
                case "say" -> {   // say <text> - writes in the game chat
                    String text = action.substring(4);
                    JsonObject b = new JsonObject(); b.addProperty("t", text);
                    deliver(pid, pname, game, "text", b.toString(), text, 0, null);
                }
                case "reply" -> {   // reply <id> <text>
                    JsonObject b = new JsonObject(); b.addProperty("t", a[2]);
                    // The reply id is parsed from a[1]; a missing argument or a bad number throws
                    // and is logged below.
                    deliver(pid, pname, game, "text", b.toString(), a[2], Long.parseLong(a[1]), null);
                }
                case "react" -> react(pid, pname, new Proto.React(Long.parseLong(a[1]), a[2]));
                case "read" -> read(pid, new Proto.Read(Long.parseLong(a[1]), Long.parseLong(a[2])));
                case "typing" -> {
                    long ch = Long.parseLong(a[1]);
                    for (UUID v : viewers(ch)) if (!v.equals(pid)) platform.send(v, new Proto.TypingAt(ch, pid, pname));
                }
                // Mutes the calling player, named by their own name, as the peer, with the
                // arguments "1m", "all" and "test".
                case "mute" -> platform.info(moderation.command(pname, "mute", List.of(name, "1m", "all", "test")));
                case "unmute" -> platform.info(moderation.command(pname, "unmute", List.of(name)));
                // The player's next voice message is sent as the peer.
                case "voice" -> { peerVoiceAs = new Peer(pid, pname); peerVoice = who; }
                default -> { }
            }
        } catch (RuntimeException e) { platform.warn("test peer: " + action + ": " + e); }
    }

    /** All channels. */
    public Collection<Store.Channel> channels() { return channels.values(); }
}
