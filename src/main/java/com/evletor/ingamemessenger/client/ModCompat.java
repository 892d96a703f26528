package com.evletor.ingamemessenger.client;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Other chat mods' flags, switched while a session is on - looked up once by name, never a hard dependency. */
final class ModCompat {
    private ModCompat() {}

    private static final class Flag {
        final Field field;
        final boolean ours;
        boolean theirs; // what the other mod had set, restored when the session ends
        boolean set;    // session started, theirs holds a live reading
        Flag(Field field, boolean ours) { this.field = field; this.ours = ours; }
    }

    private static final List<Flag> flags = new ArrayList<>();
    private static boolean looked;

    private static void find(String cls, String field, boolean ours) {
        try {
            Field f = Class.forName(cls).getField(field);
            // Only static boolean flags can be switched.
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == boolean.class)
                flags.add(new Flag(f, ours));
        } catch (ReflectiveOperationException | LinkageError ignored) {}
    }

    /** Called every tick: forces our values while the session is on, restores theirs after. */
    static void tick() {
        // Lookup happens only once, on the first tick; mods loaded later are never seen.
        if (!looked) {
            looked = true;
            // A missing mod or field adds no entry, so the loop below just skips that flag.
            find("dzwdz.chat_heads.ChatHeads", "serverDisabledChatHeads", true);
            String ca = "com.ezzenix.chatanimation.config.ModConfig";
            find(ca, "removeMessageIndicator", false);
            find(ca, "enableMessageAnimation", false);
            find(ca, "enableOpacity", false);
            find(ca, "enableTextFieldAnimation", false);
        }
        boolean on = Session.on();
        for (Flag f : flags) {
            try {
                // The other mod's value is snapshotted once per session, before the first
                // override.
                if (on && !f.set) { f.theirs = f.field.getBoolean(null); f.set = true; }
                // The value is written again whenever it drifts, because the other mod may change
                // it mid-session.
                if (on && f.field.getBoolean(null) != f.ours) f.field.setBoolean(null, f.ours);
                else if (!on && f.set) { f.set = false; f.field.setBoolean(null, f.theirs); }
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
    }
}
