/*
 * Keeps the messenger's data (Spaces, channels, members, roles, permission overrides, messages,
 * reactions, poll votes, read marks, mutes, invites and uploaded files) in SQL tables through
 * JDBC, and turns stored messages into compact JSON for the client. Every table name is built from
 * the database's prefix, so several installs can share one database. init() must run before any
 * other call, because it creates the tables and records the schema version. Writes go through
 * update() and bind(), and reads map result columns by position into the nested records. Most
 * "set" or "replace" operations delete the matching row first and then insert a new one, instead
 * of using a dialect-specific upsert.
 */
package com.evletor.ingamemessenger.core.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

/**
 * Every read and write of the stored data.
 */
public final class Store {

    /** Layout version; {@link #init} compares it to what it finds. */
    static final int SCHEMA = 2;

    public static final long MAIN = 1;

    /** Messages delivered per page. */
    public static final int PAGE = 50;

    /** A Space as stored. */
    public record Space(long id, String kind, String name, String icon,
                        UUID owner, boolean isPublic, long created) {}
    /** A channel as stored. */
    public record Channel(long id, long spaceId, String kind, String name,
                          String topic, int pos, boolean gameChat, long created) {
        /**
         * A channel with spaceId 0 belongs to no Space; such channels are treated as
         * direct-message channels.
         */
        public boolean dm() { return spaceId == 0; }
    }
    /** A role as stored. */
    public record Role(long id, long spaceId, String name, int color, int pos, long perms) {}
    /** A permission override as stored. */
    public record Override(long channelId, String target, long allow, long deny) {}
    /** A message as stored. */
    public record Message(long id, long channelId, UUID sender, String name, String kind,
                          String body, long replyTo, long created, long edited, boolean deleted) {}
    /** An active restriction. */
    public record Mute(UUID player, String name, String scope, long scopeId,
                       long until, String reason, String by, long created) {}
    /** An invite. */
    public record Invite(String code, long spaceId, UUID creator, int uses, int maxUses, long expires) {}
    /** A page of messages plus whether older ones exist. */
    public record Page(List<Message> messages, boolean more) {}

    /**
     * Source of connections, of the table prefix and of the SQL dialect that decides column types
     * and index syntax.
     */
    private final Database db;
    /**
     * Table-name prefix that is concatenated in front of every table and index name in the SQL
     * below.
     */
    private final String p;

    public Store(Database db) {
        this.db = db;
        this.p = db.prefix;
    }

    /**
     * Each statement asks db for a connection. The statements and result sets are closed by
     * try-with-resources at each call site, while the connection itself is left to db, which
     * close() shuts down.
     */
    private Connection c() throws SQLException {
        return db.connection();
    }

    public void close() {
        db.close();
    }

    // Layout ----------------------------------------------------------

    /** Tables of older layouts, dropped on upgrade. */
    private static final String[] OLD = {
            "messages", "reactions", "votes", "read_marks", "dm_reads",
            "files", "meta", "mutes", "shown_names"};
    private static final String[] TABLES = {
            "meta", "spaces", "channels", "channel_members", "players", "members",
            "roles", "member_roles", "channel_perms", "invites", "messages",
            "reactions", "poll_votes", "read_states", "mutes", "files"};
    /**
     * Column order here must match the positional getters in messages() and the first ten
     * placeholders in addMessage(). Reordering it silently swaps fields.
     */
    private static final String MSG_COLS =
            "id, channel_id, sender, sender_name, kind, body, reply_to, created, edited, deleted";

    /** Creates missing tables; a missing or older schema version drops the old tables first. */
    public void init() throws SQLException {
        Integer schema = schema();
        // Any stored version below SCHEMA, or none at all, drops the OLD tables before anything is
        // created. A "meta" that is missing or holds a non-number also counts as fresh, because
        // schema() returns null for it.
        if (schema == null || schema < SCHEMA) {
            // The drop runs before the CREATE statements below, so the current layout is rebuilt
            // on the freed names in the same call.
            try (Statement s = c().createStatement()) {
                for (String t : OLD) s.execute("DROP TABLE IF EXISTS " + p + t);
            }
        }
        // Dialect-specific type for unbounded text, used for the player's shown name and for the
        // message body and plain text.
        String text = db.dialect.text;
        try (Statement s = c().createStatement()) {
            // Key/value table; the only key written in this class is "schema".
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "meta ("
                    + "meta_key VARCHAR(64) PRIMARY KEY, meta_value VARCHAR(255) NOT NULL)");
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "spaces ("
                    + "id BIGINT PRIMARY KEY, kind VARCHAR(16) NOT NULL, name VARCHAR(64) NOT NULL, icon VARCHAR(128), "
                    + "owner VARCHAR(36), is_public BOOLEAN NOT NULL, created BIGINT NOT NULL)");
            // Rows are never removed here. The deleted flag lets allChannels() skip them, and
            // addChannel() always writes false for it and null for the discord column.
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "channels ("
                    + "id BIGINT PRIMARY KEY, space_id BIGINT NOT NULL, kind VARCHAR(8) NOT NULL, "
                    + "name VARCHAR(64) NOT NULL, topic VARCHAR(255) NOT NULL, pos INT NOT NULL, "
                    + "game_chat BOOLEAN NOT NULL, discord VARCHAR(32), created BIGINT NOT NULL, "
                    + "deleted BOOLEAN NOT NULL)");
            // The composite key means adding the same player to a channel twice fails with an
            // SQLException.
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "channel_members ("
                    + "channel_id BIGINT NOT NULL, player VARCHAR(36) NOT NULL, "
                    + "PRIMARY KEY (channel_id, player))");
            // One row per player
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "players ("
                    + "player VARCHAR(36) PRIMARY KEY, name VARCHAR(32) NOT NULL, shown " + text + ", "
                    + "last_seen BIGINT NOT NULL)");
            // Keyed by (space_id, player), so addMember() has to delete before it inserts to
            // refresh the joined time.
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "members ("
                    + "space_id BIGINT NOT NULL, player VARCHAR(36) NOT NULL, joined BIGINT NOT NULL, "
                    + "PRIMARY KEY (space_id, player))");
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "roles ("
                    + "id BIGINT PRIMARY KEY, space_id BIGINT NOT NULL, name VARCHAR(64) NOT NULL, "
                    + "color INT NOT NULL, pos INT NOT NULL, perms BIGINT NOT NULL)");
            // The key is (player, role_id) without space_id, so a player holds a given role id at
            // most once however many Spaces call it.
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "member_roles ("
                    + "space_id BIGINT NOT NULL, player VARCHAR(36) NOT NULL, role_id BIGINT NOT NULL, "
                    + "PRIMARY KEY (player, role_id))");
            // Target is a free string up to 40 characters, compared as-is by setOverride().
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "channel_perms ("
                    + "channel_id BIGINT NOT NULL, target VARCHAR(40) NOT NULL, "
                    + "allow_bits BIGINT NOT NULL, deny_bits BIGINT NOT NULL, "
                    + "PRIMARY KEY (channel_id, target))");
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "invites ("
                    + "code VARCHAR(16) PRIMARY KEY, space_id BIGINT NOT NULL, creator VARCHAR(36) NOT NULL, "
                    + "uses INT NOT NULL, max_uses INT NOT NULL, expires BIGINT NOT NULL)");
            // The id is supplied by the caller rather than generated by the database. The plain
            // column holds the lowercased search text that search() matches against, and body is
            // NOT NULL even for deleted messages.
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "messages ("
                    + "id BIGINT PRIMARY KEY, channel_id BIGINT NOT NULL, sender VARCHAR(36), "
                    + "sender_name VARCHAR(32), kind VARCHAR(8) NOT NULL, body " + text + " NOT NULL, "
                    + "reply_to BIGINT NOT NULL, created BIGINT NOT NULL, edited BIGINT NOT NULL, "
                    + "deleted BOOLEAN NOT NULL, plain " + text + ", discord VARCHAR(32))");
            // One row per player per emoji on a message; toggleReaction() relies on this key to
            // tell add from remove.
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "reactions ("
                    + "message_id BIGINT NOT NULL, player VARCHAR(36) NOT NULL, player_name VARCHAR(32) NOT NULL, "
                    + "emoji VARCHAR(130) NOT NULL, created BIGINT NOT NULL, "
                    + "PRIMARY KEY (message_id, player, emoji))");
            // Each row stores one player's choices as a bit mask, read by pollCounts().
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "poll_votes ("
                    + "message_id BIGINT NOT NULL, player VARCHAR(36) NOT NULL, bits INT NOT NULL, "
                    + "PRIMARY KEY (message_id, player))");
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "read_states ("
                    + "player VARCHAR(36) NOT NULL, channel_id BIGINT NOT NULL, last_read BIGINT NOT NULL, "
                    + "PRIMARY KEY (player, channel_id))");
            // At most one mute per player per scope and scope id, which is why setMute() removes
            // the existing one before inserting.
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "mutes ("
                    + "player VARCHAR(36) NOT NULL, player_name VARCHAR(32) NOT NULL, scope VARCHAR(8) NOT NULL, "
                    + "scope_id BIGINT NOT NULL, until_ms BIGINT NOT NULL, reason VARCHAR(255) NOT NULL, "
                    + "by_name VARCHAR(64) NOT NULL, created BIGINT NOT NULL, "
                    + "PRIMARY KEY (player, scope, scope_id))");
            // Indexed later on (category, created) for the age-based lookup in filesBefore().
            s.execute("CREATE TABLE IF NOT EXISTS " + p + "files ("
                    + "file_key VARCHAR(64) PRIMARY KEY, category VARCHAR(16) NOT NULL, created BIGINT NOT NULL)");
        }
        // A failed index creation is ignored; it means the index is there already
        index("msg_chan", "messages", "channel_id, id");
        // Supports allChannels() ordering and lookups of a Space's channels.
        index("chan_space", "channels", "space_id");
        index("cm_player", "channel_members", "player");
        // Matches filesBefore(), which filters on category and compares created.
        index("files_cat", "files", "category, created");
        // Deleting then inserting writes the version whether or not a row existed. This runs on
        // every init, so the next start reads SCHEMA and skips the drop.
        update("DELETE FROM " + p + "meta WHERE meta_key = ?", "schema");
        update("INSERT INTO " + p + "meta (meta_key, meta_value) VALUES (?, ?)", "schema", String.valueOf(SCHEMA));
    }

    /** The stored layout version, or {@code null} for a fresh database (no meta table yet). */
    private Integer schema() throws SQLException {
        // The key is a literal in the SQL, so nothing is bound.
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT meta_value FROM " + p + "meta WHERE meta_key = 'schema'");
             ResultSet rs = ps.executeQuery()) {
            // A stored value that is not a number throws NumberFormatException here, which the
            // next clause turns into null, so init treats it like a fresh database.
            return rs.next() ? Integer.valueOf(rs.getString(1)) : null;
        } catch (NumberFormatException e) {
            return null;
        } catch (SQLException e) {
            // Only a missing table (42S02 in H2 and MySQL, 42S04 in an empty H2 database, 42P01 in
            // PostgreSQL) means a fresh database; any other error stops init before it drops a table.
            if (List.of("42S02", "42S04", "42P01").contains(e.getSQLState())) return null;
            // Rethrowing stops init() before any DROP runs, so an unreachable or broken database
            // never loses tables.
            throw e;
        }
    }

    /**
     * Builds CREATE INDEX with the prefix on both the index and the table name. Any SQLException
     * is swallowed, so a genuine failure is indistinguishable from an existing index.
     */
    private void index(String name, String table, String columns) {
        // MySQL gets no IF NOT EXISTS here; a repeat fails and is ignored
        String ifNew = db.dialect == Dialect.MYSQL ? "" : "IF NOT EXISTS ";
        try (Statement s = c().createStatement()) {
            s.execute("CREATE INDEX " + ifNew + p + name + " ON " + p + table + " (" + columns + ")");
        } catch (SQLException known) { /* exists */ }
    }

    /** The highest id used in a table, or 0. */
    public long maxId(String table) throws SQLException {
        // MAX over an empty table yields one row holding SQL NULL, and getLong maps NULL to 0,
        // which is where the 0 comes from. The table name is concatenated with the prefix, not
        // bound.
        try (PreparedStatement ps = c().prepareStatement("SELECT MAX(id) FROM " + p + table);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    // Spaces ----------------------------------------------------------

    public void addSpace(Space s) throws SQLException {
        // A null owner is bound as SQL NULL, and space() later reads it back as a null UUID
        // through uuid().
        update("INSERT INTO " + p + "spaces (id, kind, name, icon, owner, is_public, created) VALUES (?, ?, ?, ?, ?, ?, ?)",
                s.id(), s.kind(), s.name(), s.icon(), s.owner() == null ? null : s.owner().toString(), s.isPublic(), s.created());
    }

    /** A Space by id, or {@code null}. */
    public Space space(long id) throws SQLException {
        // The id is the primary key, so the list holds zero or one Space.
        List<Space> l = spaces("WHERE id = ?", id);
        return l.isEmpty() ? null : l.get(0);
    }

    public List<Space> allSpaces() throws SQLException {
        return spaces("ORDER BY id");
    }

    /**
     * The where string is appended verbatim after the table name; params are bound to its
     * placeholders in order.
     */
    private List<Space> spaces(String where, Object... params) throws SQLException {
        List<Space> out = new ArrayList<>();
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT id, kind, name, icon, owner, is_public, created FROM " + p + "spaces " + where)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                // Column positions follow the SELECT list above; owner goes through uuid() because
                // it is nullable.
                while (rs.next()) out.add(new Space(rs.getLong(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), uuid(rs.getString(5)), rs.getBoolean(6), rs.getLong(7)));
            }
        }
        return out;
    }

    // Channels --------------------------------------------------------

    public void addChannel(Channel ch) throws SQLException {
        // The discord column is always written as null and deleted as false; the record carries
        // neither.
        update("INSERT INTO " + p + "channels (id, space_id, kind, name, topic, pos, game_chat, discord, created, deleted) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                ch.id(), ch.spaceId(), ch.kind(), ch.name(), ch.topic(), ch.pos(), ch.gameChat(), null, ch.created(), false);
    }

    /**
     * Deleted channels are excluded. The order is by Space, then position, then id, so channels of
     * one Space come out together with ties broken by id.
     */
    public List<Channel> allChannels() throws SQLException {
        List<Channel> out = new ArrayList<>();
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT id, space_id, kind, name, topic, pos, game_chat, created FROM " + p
                        + "channels WHERE deleted = FALSE ORDER BY space_id, pos, id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(new Channel(rs.getLong(1), rs.getLong(2), rs.getString(3),
                    rs.getString(4), rs.getString(5), rs.getInt(6), rs.getBoolean(7), rs.getLong(8)));
        }
        return out;
    }

    // Members ---------------------------------------------------------

    public void addChannelMember(long channel, UUID player) throws SQLException {
        // The player is stored as its UUID string, the form every player column in this class
        // uses.
        update("INSERT INTO " + p + "channel_members (channel_id, player) VALUES (?, ?)", channel, player.toString());
    }

    /** Channel membership, channel id to player ids. */
    public Map<Long, List<UUID>> channelMembers() throws SQLException {
        // Channels with no rows are absent from the map rather than mapped to an empty list.
        Map<Long, List<UUID>> out = new HashMap<>();
        try (PreparedStatement ps = c().prepareStatement("SELECT channel_id, player FROM " + p + "channel_members");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.computeIfAbsent(rs.getLong(1), k -> new ArrayList<>()).add(UUID.fromString(rs.getString(2)));
        }
        return out;
    }

    /**
     * Replaces the stored row of this player.
     *
     * @param who   the player
     * @param name  their username
     * @param shown the display name, or {@code null}
     * @param now   the time the player was seen
     */
    public void seePlayer(UUID who, String name, String shown, long now) throws SQLException {
        // Delete then insert replaces name, shown and last_seen all at once. A first sighting
        // simply deletes nothing.
        update("DELETE FROM " + p + "players WHERE player = ?", who.toString());
        update("INSERT INTO " + p + "players (player, name, shown, last_seen) VALUES (?, ?, ?, ?)",
                who.toString(), name, shown, now);
    }

    /**
     * The display names among these players, one {@code player \t name \t shown} per line.
     */
    public String shownNames(Collection<UUID> who) throws SQLException {
        // Lines are joined with "\n", so an empty input or no matches gives an empty string.
        StringJoiner out = new StringJoiner("\n");
        List<UUID> ids = new ArrayList<>(who);
        // Queries in batches of at most 200 ids to bound the number of placeholders per statement;
        // 450 ids run as 200, 200 and 50.
        for (int from = 0; from < ids.size(); from += 200) {
            List<UUID> part = ids.subList(from, Math.min(ids.size(), from + 200));
            // Players without a stored row, or with a null shown name, produce no line.
            try (PreparedStatement ps = c().prepareStatement("SELECT player, name, shown FROM " + p
                    + "players WHERE shown IS NOT NULL AND player IN (" + marks(part.size()) + ")")) {
                bind(ps, part.stream().map(UUID::toString).toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3));
                }
            }
        }
        return out.toString();
    }

    /** A player stored under this username, ignoring case, or {@code null}. */
    public UUID playerNamed(String name) throws SQLException {
        // Both sides are lowercased, the stored name by the database's LOWER and the argument with
        // Locale.ROOT. With no ORDER BY, if several rows match only the first one the database
        // returns is used.
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT player FROM " + p + "players WHERE LOWER(name) = ?")) {
            bind(ps, name.toLowerCase(java.util.Locale.ROOT));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? UUID.fromString(rs.getString(1)) : null;
            }
        }
    }

    // Space members ---------------------------------------------------

    public void addMember(long space, UUID player, long now) throws SQLException {
        // Re-adding an existing member replaces the row, so the joined time becomes now.
        update("DELETE FROM " + p + "members WHERE space_id = ? AND player = ?", space, player.toString());
        update("INSERT INTO " + p + "members (space_id, player, joined) VALUES (?, ?, ?)", space, player.toString(), now);
    }

    public void removeMember(long space, UUID player) throws SQLException {
        // Only the member row and role assignments of that Space are removed; channel memberships
        // and read marks stay.
        update("DELETE FROM " + p + "members WHERE space_id = ? AND player = ?", space, player.toString());
        update("DELETE FROM " + p + "member_roles WHERE space_id = ? AND player = ?", space, player.toString());
    }

    /** Members by Space. */
    public Map<Long, List<UUID>> members() throws SQLException {
        // Spaces with no members are absent from the map.
        Map<Long, List<UUID>> out = new HashMap<>();
        try (PreparedStatement ps = c().prepareStatement("SELECT space_id, player FROM " + p + "members");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.computeIfAbsent(rs.getLong(1), k -> new ArrayList<>()).add(UUID.fromString(rs.getString(2)));
        }
        return out;
    }

    // Roles and permissions -------------------------------------------

    public void addRole(Role r) throws SQLException {
        update("INSERT INTO " + p + "roles (id, space_id, name, color, pos, perms) VALUES (?, ?, ?, ?, ?, ?)",
                r.id(), r.spaceId(), r.name(), r.color(), r.pos(), r.perms());
    }

    public void setRolePerms(long role, long perms) throws SQLException {
        // An unknown role id updates no rows and raises no error.
        update("UPDATE " + p + "roles SET perms = ? WHERE id = ?", perms, role);
    }

    public List<Role> roles() throws SQLException {
        List<Role> out = new ArrayList<>();
        // Roles come grouped by Space and ascending by pos within each.
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT id, space_id, name, color, pos, perms FROM " + p + "roles ORDER BY space_id, pos");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(new Role(rs.getLong(1), rs.getLong(2), rs.getString(3),
                    rs.getInt(4), rs.getInt(5), rs.getLong(6)));
        }
        return out;
    }

    public void giveRole(long space, UUID player, long role) throws SQLException {
        // Deleting on the (player, role_id) key first makes a repeat grant replace the row instead
        // of failing on the key.
        update("DELETE FROM " + p + "member_roles WHERE player = ? AND role_id = ?", player.toString(), role);
        update("INSERT INTO " + p + "member_roles (space_id, player, role_id) VALUES (?, ?, ?)",
                space, player.toString(), role);
    }

    public void takeRole(UUID player, long role) throws SQLException {
        update("DELETE FROM " + p + "member_roles WHERE player = ? AND role_id = ?", player.toString(), role);
    }

    /** Assigned roles by player id. */
    public Map<UUID, List<Long>> memberRoles() throws SQLException {
        // Keyed by player across all Spaces; a role id's Space comes from the roles table.
        Map<UUID, List<Long>> out = new HashMap<>();
        try (PreparedStatement ps = c().prepareStatement("SELECT player, role_id FROM " + p + "member_roles");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.computeIfAbsent(UUID.fromString(rs.getString(1)), k -> new ArrayList<>()).add(rs.getLong(2));
        }
        return out;
    }

    public void setOverride(Override o) throws SQLException {
        // The old override for this channel and target is always removed first.
        update("DELETE FROM " + p + "channel_perms WHERE channel_id = ? AND target = ?", o.channelId(), o.target());
        // An override with no allowed or denied bits is not stored. Passing allow 0 and deny 0
        // therefore clears the override.
        if (o.allow() != 0 || o.deny() != 0) {
            update("INSERT INTO " + p + "channel_perms (channel_id, target, allow_bits, deny_bits) VALUES (?, ?, ?, ?)",
                    o.channelId(), o.target(), o.allow(), o.deny());
        }
    }

    public List<Override> overrides() throws SQLException {
        List<Override> out = new ArrayList<>();
        // Returns every stored override for all channels in database order.
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT channel_id, target, allow_bits, deny_bits FROM " + p + "channel_perms");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(new Override(rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getLong(4)));
        }
        return out;
    }

    // Messages --------------------------------------------------------

    /**
     * Stores a message.
     *
     * @param m     the message
     * @param plain the searchable plain text
     */
    public void addMessage(Message m, String plain) throws SQLException {
        // Eleven placeholders: the ten MSG_COLS in order, then plain. The discord column is left
        // NULL.
        update("INSERT INTO " + p + "messages (" + MSG_COLS + ", plain) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                m.id(), m.channelId(), m.sender() == null ? null : m.sender().toString(), m.name(), m.kind(),
                m.body(), m.replyTo(), m.created(), m.edited(), m.deleted(), plain);
    }

    /** A message by id, or {@code null}. */
    public Message message(long id) throws SQLException {
        // The lookup includes deleted messages, whose body has been replaced by "{}".
        List<Message> l = messages("WHERE id = ?", id);
        return l.isEmpty() ? null : l.get(0);
    }

    public void editMessage(long id, String body, String plain, long now) throws SQLException {
        // Sets the edited time to now; json() emits "e" only when edited is above 0.
        update("UPDATE " + p + "messages SET body = ?, plain = ?, edited = ? WHERE id = ?", body, plain, now, id);
    }

    /** Drops the body too, so nothing of the content is stored. */
    public void deleteMessage(long id) throws SQLException {
        // The body becomes "{}" because the column is NOT NULL. The plain text becomes NULL, and
        // LOWER(NULL) LIKE never matches, so search() no longer finds the message.
        update("UPDATE " + p + "messages SET deleted = TRUE, body = '{}', plain = NULL WHERE id = ?", id);
        // Reactions are removed outright, so reactions() no longer reports any for this message.
        update("DELETE FROM " + p + "reactions WHERE message_id = ?", id);
    }

    /**
     * Shared reader for message rows: it appends the where text to a SELECT of MSG_COLS and maps
     * each row by position into a Message.
     */
    private List<Message> messages(String where, Object... params) throws SQLException {
        List<Message> out = new ArrayList<>();
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT " + MSG_COLS + " FROM " + p + "messages " + where)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new Message(rs.getLong(1), rs.getLong(2), uuid(rs.getString(3)),
                        rs.getString(4), rs.getString(5), rs.getString(6), rs.getLong(7), rs.getLong(8),
                        rs.getLong(9), rs.getBoolean(10)));
            }
        }
        return out;
    }

    /**
     * A page of a channel's messages, in chronological order.
     *
     * @param channel the channel
     * @param before  only messages with a lower id, or 0 for the newest
     */
    public Page page(long channel, long before) throws SQLException {
        // One more than the page size tells whether older ones exist
        List<Message> rows = messages("WHERE channel_id = ? AND deleted = FALSE"
                        + (before > 0 ? " AND id < ?" : "") + " ORDER BY id DESC LIMIT " + (PAGE + 1),
                before > 0 ? new Object[]{channel, before} : new Object[]{channel});
        // With PAGE 50, up to 51 rows are fetched newest first; 51 rows means at least one older
        // message exists.
        boolean more = rows.size() > PAGE;
        // The extra row is the oldest one because the order is descending, so dropping the last
        // element keeps exactly the 50 newest.
        if (more) rows.remove(rows.size() - 1);
        // Reversing turns the newest-first rows into chronological order for the caller.
        Collections.reverse(rows);
        return new Page(rows, more);
    }

    /** Which of these messages are gone. */
    public List<Long> deletedOf(Collection<Long> ids) throws SQLException {
        List<Long> out = new ArrayList<>();
        // An empty input returns early; an empty IN () list is not valid SQL.
        if (ids.isEmpty()) return out;
        // Ids that are not deleted, or not stored at all, are simply left out. All ids go into one
        // statement without batching.
        try (PreparedStatement ps = c().prepareStatement("SELECT id FROM " + p
                + "messages WHERE deleted = TRUE AND id IN (" + marks(ids.size()) + ")")) {
            bind(ps, ids.toArray());
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(rs.getLong(1)); }
        }
        return out;
    }

    /**
     * Substring search over the given channels, newest first.
     */
    public List<Message> search(Collection<Long> channels, String query, int limit) throws SQLException {
        // The query is stripped and lowercased with Locale.ROOT to match the lowercased plain
        // column.
        String q = query.strip().toLowerCase(java.util.Locale.ROOT);
        // Queries shorter than two characters after stripping, or an empty channel list, return an
        // empty list without touching the database.
        if (q.length() < 2 || channels.isEmpty()) return List.of();
        // "!" is escaped first so the escapes added for % and _ are not doubled. For example,
        // "50%_off" becomes "%50!%!_off%", which matches the literal text anywhere in plain.
        String like = "%" + q.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
        // The channel ids come first and the pattern last, matching the placeholder order in the
        // SQL below. The limit is concatenated as an int.
        List<Object> params = new ArrayList<>(channels);
        params.add(like);
        return messages("WHERE deleted = FALSE AND channel_id IN (" + marks(channels.size())
                + ") AND LOWER(plain) LIKE ? ESCAPE '!' ORDER BY id DESC LIMIT " + limit, params.toArray());
    }

    // Reactions -------------------------------------------------------

    /** Toggles a reaction; returns whether it is present now. */
    public boolean toggleReaction(long message, UUID who, String name, String emoji, long now) throws SQLException {
        // The delete count tells the two cases apart: a removed row means the reaction existed and
        // is now gone, so the method returns false.
        if (update("DELETE FROM " + p + "reactions WHERE message_id = ? AND player = ? AND emoji = ?",
                message, who.toString(), emoji) > 0) return false;
        // Nothing was deleted, so the reaction is new and is inserted with the reacting player's
        // name and time.
        update("INSERT INTO " + p + "reactions (message_id, player, player_name, emoji, created) VALUES (?, ?, ?, ?, ?)",
                message, who.toString(), name, emoji, now);
        return true;
    }

    /** Reactions as {@code emoji:name,name;…}, chronological within each emoji. */
    public Map<Long, String> reactions(Collection<Long> ids) throws SQLException {
        // An empty id list returns an empty map without querying.
        Map<Long, String> out = new HashMap<>();
        if (ids.isEmpty()) return out;
        // Linked maps keep first-seen order. Rows arrive ordered by time, so each message's emoji
        // appear in the order of their first reaction.
        Map<Long, Map<String, StringJoiner>> by = new LinkedHashMap<>();
        try (PreparedStatement ps = c().prepareStatement("SELECT message_id, emoji, player_name FROM " + p
                + "reactions WHERE message_id IN (" + marks(ids.size()) + ") ORDER BY created, player")) {
            // Messages without reactions get no entry in the returned map.
            bind(ps, ids.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) by.computeIfAbsent(rs.getLong(1), k -> new LinkedHashMap<>())
                        .computeIfAbsent(rs.getString(2), k -> new StringJoiner(",")).add(rs.getString(3));
            }
        }
        by.forEach((id, m) -> {
            // For example, reactions "x" by A then B and "y" by C give the string "x:A,B;y:C".
            StringJoiner j = new StringJoiner(";");
            m.forEach((emoji, names) -> j.add(emoji + ":" + names));
            out.put(id, j.toString());
        });
        return out;
    }

    // Polls -----------------------------------------------------------

    public int vote(long message, UUID who) throws SQLException {
        // Returns the player's stored bit mask, or 0 when they have not voted.
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT bits FROM " + p + "poll_votes WHERE message_id = ? AND player = ?")) {
            bind(ps, message, who.toString());
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        }
    }

    /** Replaces a vote; zero removes it. */
    public void setVote(long message, UUID who, int bits) throws SQLException {
        // Delete then insert replaces any earlier vote; bits 0 only deletes, which is how a vote
        // is withdrawn.
        update("DELETE FROM " + p + "poll_votes WHERE message_id = ? AND player = ?", message, who.toString());
        if (bits != 0) update("INSERT INTO " + p + "poll_votes (message_id, player, bits) VALUES (?, ?, ?)",
                message, who.toString(), bits);
    }

    /** Counts as {@code a,b,…;voters}. */
    public String pollCounts(long message, int options) throws SQLException {
        // Bit i of a vote counts toward option i. Only the lowest options bits are read, and the
        // array length must not be negative.
        int[] n = new int[options];
        int voters = 0;
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT bits FROM " + p + "poll_votes WHERE message_id = ?")) {
            bind(ps, message);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int bits = rs.getInt(1);
                    // A voter is any row with a non-zero mask, even if its set bits all lie beyond
                    // options.
                    if (bits != 0) voters++;
                    // For example, with options 3 and masks 5 (binary 101) and 2 (binary 010), n
                    // becomes [1,1,1] and the method returns "1,1,1;2".
                    for (int i = 0; i < options; i++) if ((bits & (1 << i)) != 0) n[i]++;
                }
            }
        }
        StringJoiner j = new StringJoiner(",");
        for (int v : n) j.add(String.valueOf(v));
        return j + ";" + voters;
    }

    // Read state ------------------------------------------------------

    /** Advances a mark; returns whether it moved. */
    public boolean markRead(UUID who, long channel, long upTo) throws SQLException {
        // The last_read < ? condition lets the mark only move forward. An update count above 0
        // means it advanced.
        if (update("UPDATE " + p + "read_states SET last_read = ? WHERE player = ? AND channel_id = ? AND last_read < ?",
                upTo, who.toString(), channel, upTo) > 0) return true;
        // Zero rows updated means either no row exists or the mark is already at or past upTo;
        // this query tells which. For example, a mark at 10 with upTo 8 finds the row and returns
        // false.
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT 1 FROM " + p + "read_states WHERE player = ? AND channel_id = ?")) {
            bind(ps, who.toString(), channel);
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) return false; }
        }
        // No row existed, so the first mark is inserted and counts as moved.
        update("INSERT INTO " + p + "read_states (player, channel_id, last_read) VALUES (?, ?, ?)",
                who.toString(), channel, upTo);
        return true;
    }

    /**
     * Channels this player has never marked have no entry.
     */
    public Map<Long, Long> readMarks(UUID who) throws SQLException {
        Map<Long, Long> out = new HashMap<>();
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT channel_id, last_read FROM " + p + "read_states WHERE player = ?")) {
            bind(ps, who.toString());
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.put(rs.getLong(1), rs.getLong(2)); }
        }
        return out;
    }

    /** Everyone's mark in one channel, for read receipts. */
    public Map<UUID, Long> readMarksOf(long channel) throws SQLException {
        // Players who never marked this channel are absent.
        Map<UUID, Long> out = new HashMap<>();
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT player, last_read FROM " + p + "read_states WHERE channel_id = ?")) {
            bind(ps, channel);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.put(UUID.fromString(rs.getString(1)), rs.getLong(2)); }
        }
        return out;
    }

    /** Unread counts for this reader (own messages excluded), capped at 100, over the given channels. */
    public Map<Long, Integer> unread(UUID who, Collection<Long> channels) throws SQLException {
        // Loaded once, then one count query runs per channel. A channel with no mark uses 0, so
        // all its messages count.
        Map<Long, Long> marks = readMarks(who);
        Map<Long, Integer> out = new HashMap<>();
        for (long ch : channels) {
            // The inner LIMIT 100 stops counting at 100 rows. The derived table needs the alias u,
            // which MySQL and PostgreSQL require.
            try (PreparedStatement ps = c().prepareStatement("SELECT COUNT(*) FROM (SELECT id FROM " + p
                    + "messages WHERE channel_id = ? AND id > ? AND deleted = FALSE"
                    + " AND (sender IS NULL OR sender <> ?) LIMIT 100) u")) {
                bind(ps, ch, marks.getOrDefault(ch, 0L), who.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    int n = rs.next() ? rs.getInt(1) : 0;
                    // Channels with nothing unread are left out of the map.
                    if (n > 0) out.put(ch, n);
                }
            }
        }
        return out;
    }

    // Mutes -----------------------------------------------------------

    public List<Mute> mutes() throws SQLException {
        // Returns every stored row as is; until_ms is not compared with the current time here.
        List<Mute> out = new ArrayList<>();
        try (PreparedStatement ps = c().prepareStatement("SELECT player, player_name, scope, scope_id,"
                + " until_ms, reason, by_name, created FROM " + p + "mutes");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(new Mute(UUID.fromString(rs.getString(1)), rs.getString(2), rs.getString(3),
                    rs.getLong(4), rs.getLong(5), rs.getString(6), rs.getString(7), rs.getLong(8)));
        }
        return out;
    }

    public void setMute(Mute m) throws SQLException {
        // Removing the existing row for the same player, scope and scope id first avoids a primary
        // key violation, so setMute replaces the mute.
        unmute(m.player(), m.scope(), m.scopeId());
        update("INSERT INTO " + p + "mutes (player, player_name, scope, scope_id, until_ms, reason, by_name, created)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                m.player().toString(), m.name(), m.scope(), m.scopeId(), m.until(), m.reason(), m.by(), m.created());
    }

    public void unmute(UUID player, String scope, long scopeId) throws SQLException {
        update("DELETE FROM " + p + "mutes WHERE player = ? AND scope = ? AND scope_id = ?",
                player.toString(), scope, scopeId);
    }

    // Invites ---------------------------------------------------------

    public void addInvite(Invite i) throws SQLException {
        // The creator must not be null, because it is stored through toString().
        update("INSERT INTO " + p + "invites (code, space_id, creator, uses, max_uses, expires) VALUES (?, ?, ?, ?, ?, ?)",
                i.code(), i.spaceId(), i.creator().toString(), i.uses(), i.maxUses(), i.expires());
    }

    /** An invite by code, or {@code null}. */
    public Invite invite(String code) throws SQLException {
        // The code is the primary key, so there is at most one row.
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT code, space_id, creator, uses, max_uses, expires FROM " + p + "invites WHERE code = ?")) {
            bind(ps, code);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Invite(rs.getString(1), rs.getLong(2), UUID.fromString(rs.getString(3)),
                        rs.getInt(4), rs.getInt(5), rs.getLong(6)) : null;
            }
        }
    }

    public void useInvite(String code) throws SQLException {
        // The increment happens inside the statement, so no read is needed. uses is not compared
        // with max_uses or expires here.
        update("UPDATE " + p + "invites SET uses = uses + 1 WHERE code = ?", code);
    }

    // Uploads ---------------------------------------------------------

    /** Registers an uploaded file by its key. */
    public void addFile(String key, String category, long now) throws SQLException {
        // A key already present violates the primary key and throws.
        update("INSERT INTO " + p + "files (file_key, category, created) VALUES (?, ?, ?)", key, category, now);
    }

    public void removeFile(String key) throws SQLException {
        update("DELETE FROM " + p + "files WHERE file_key = ?", key);
    }

    /** The files of a category older than this time. */
    public List<String> filesBefore(String category, long before) throws SQLException {
        // The comparison is strict, so a file created exactly at the given time is not returned.
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = c().prepareStatement(
                "SELECT file_key FROM " + p + "files WHERE category = ? AND created < ?")) {
            bind(ps, category, before);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(rs.getString(1)); }
        }
        return out;
    }

    // JSON for the client ---------------------------------------------

    public static JsonObject json(Message m) {
        // Uses short keys to keep payloads small. u and n appear only with a sender, r only when
        // replyTo is above 0, and e only when edited is above 0; the deleted flag is never
        // written.
        JsonObject o = new JsonObject();
        o.addProperty("i", m.id());
        o.addProperty("ch", m.channelId());
        if (m.sender() != null) { o.addProperty("u", m.sender().toString()); o.addProperty("n", m.name()); }
        o.addProperty("k", m.kind());
        o.addProperty("b", m.body());
        if (m.replyTo() > 0) o.addProperty("r", m.replyTo());
        o.addProperty("t", m.created());
        if (m.edited() > 0) o.addProperty("e", m.edited());
        return o;
    }

    public static JsonArray json(List<Message> l) {
        JsonArray a = new JsonArray();
        // Keeps the list order, so a Page's chronological order carries into the array.
        l.forEach(m -> a.add(json(m)));
        return a;
    }

    // SQL helpers -----------------------------------------------------

    private int update(String sql, Object... params) throws SQLException {
        // Returns the affected-row count, which toggleReaction() and markRead() use to choose
        // their next step.
        try (PreparedStatement ps = c().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        // JDBC parameters are 1-based, hence i + 1.
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            // Nulls are bound with the VARCHAR type; the nullable values this class passes all go
            // to text columns.
            if (v == null) ps.setNull(i + 1, java.sql.Types.VARCHAR);
            else if (v instanceof Long l) ps.setLong(i + 1, l);
            else if (v instanceof Integer n) ps.setInt(i + 1, n);
            else if (v instanceof Boolean b) ps.setBoolean(i + 1, b);
            else ps.setString(i + 1, v.toString());
        }
    }

    /**
     * Builds n comma-separated placeholders, for example "?, ?, ?" for n = 3. n = 0 gives an empty
     * string, which is why the IN-list callers return early on empty input.
     */
    private static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    /**
     * Maps a nullable column to a nullable UUID. Non-null text that is not a UUID makes
     * UUID.fromString throw.
     */
    private static UUID uuid(String s) {
        return s == null ? null : UUID.fromString(s);
    }
}
