package com.evletor.ingamemessenger.core.hub;

import com.evletor.ingamemessenger.core.storage.Store;

import java.util.Collection;
import java.util.UUID;

/**
 * Permissions as a bit mask.
 *
 * <p>{@link #base(long, java.util.Collection)} combines the everyone permissions with the member's roles,
 * {@link #inChannel} applies a channel's overrides on top. {@code ADMIN} grants everything everywhere, and a
 * channel without {@code VIEW} grants nothing.</p>
 */
public final class Perms {

    private Perms() {}

    public static final long VIEW = 1;
    public static final long SEND = 1 << 1;
    public static final long ATTACH = 1 << 2;
    public static final long VOICE = 1 << 3;
    public static final long REACT = 1 << 4;
    public static final long MANAGE_MESSAGES = 1 << 5;
    public static final long MUTE = 1 << 6;
    public static final long MANAGE_CHANNELS = 1 << 7;
    public static final long MANAGE_ROLES = 1 << 8;
    public static final long INVITE = 1 << 9;
    public static final long ADMIN = 1L << 40;

    /** Every permission bit, admin included. */
    public static final long ALL = ADMIN | ((1L << 10) - 1);

    /** Default permissions of the everyone role. */
    public static final long EVERYONE = VIEW | SEND | REACT | VOICE | ATTACH | INVITE;

    /** Permissions in private chats. */
    public static final long DM = VIEW | SEND | ATTACH | VOICE | REACT;

    /** What is included in "can write here". */
    public static final long WRITING = SEND | ATTACH | VOICE | REACT;

    public static boolean has(long perms, long what) {
        return (perms & what) == what;
    }

    /** Everyone permissions plus all role permissions; admin means everything. */
    public static long base(long everyone, java.util.Collection<Store.Role> roles) {
        long p = everyone;
        for (Store.Role r : roles) p |= r.perms();
        // A role with ADMIN widens the result to every bit, including bits not granted by any
        // role.
        return has(p, ADMIN) ? ALL : p;
    }

    /**
     * Effective permissions of a player in a channel.
     * Overrides apply in order: the everyone role, then the player's other roles together, then the player's own;
     * admin bypasses them all. Without VIEW nothing is left.
     */
    public static long inChannel(long base, long everyoneRole, java.util.Collection<Long> roles,
                                 UUID player, java.util.Collection<Store.Override> overrides) {
        // Admin skips all overrides, so no channel can lock an admin out.
        if (has(base, ADMIN)) return ALL;
        long p = base;
        String everyone = "r:" + everyoneRole;
        for (Store.Override o : overrides)
            if (o.target().equals(everyone)) p = (p & ~o.deny()) | o.allow();
        long allow = 0, deny = 0;
        // Overrides from all the player's other roles are merged into one set before being
        // applied. Any role allowing a bit then beats another role denying it, whatever the order
        // of the overrides.
        for (Store.Override o : overrides)
            if (o.target().startsWith("r:") && !o.target().equals(everyone)
                    && roles.contains(Long.parseLong(o.target().substring(2)))) {
                allow |= o.allow();
                deny |= o.deny();
            }
        p = (p & ~deny) | allow;
        String self = "p:" + player;
        for (Store.Override o : overrides)
            if (o.target().equals(self)) p = (p & ~o.deny()) | o.allow();
        // If VIEW is missing, every other bit is dropped, so a hidden channel grants nothing.
        return has(p, VIEW) ? p : 0;
    }
}
