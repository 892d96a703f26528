package com.evletor.ingamemessenger.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.evletor.ingamemessenger.InGameMessenger;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.Identifier;

/**
 * The current server's icon: the one the server pushed for its channel, else the
 * server-list icon; without either a drawn placeholder is shown.
 */
final class ServerIcon {
    private ServerIcon() {}

    private static Object loadedFor;
    private static Identifier tex;
    private static String loadedIcon;

    /** The server's own name for the channel it hosts, or the client's local label. */
    static String name() {
        Messenger.Space c = Messenger.spaces.get(1L);
        if (c != null && !c.name().isBlank()) return c.name();
        ServerData sd = Minecraft.getInstance().getCurrentServer();
        return (sd != null && sd.name != null && !sd.name.isBlank()) ? sd.name : "Server";
    }

    private static void load() {
        Object c = Minecraft.getInstance().getConnection();
        // The server's own icon wins over the server-list icon.
        Messenger.Space nc = Messenger.spaces.get(1L);
        String given = nc == null ? null : nc.icon();
        // Reloads only when the connection or the pushed icon string changes; otherwise the cached
        // texture, or the lack of one, is reused every frame.
        if (c == loadedFor && Objects.equals(given, loadedIcon)) return;
        loadedFor = c;
        loadedIcon = given;
        // Cleared before loading so a failed load shows the placeholder rather than the previous
        // server's icon.
        tex = null;
        ServerData sd = Minecraft.getInstance().getCurrentServer();
        byte[] listed = sd == null ? null : sd.getIconBytes();
        // Invalid base64 or image data falls back to the placeholder. The pushed icon is
        // a base64-encoded PNG, so both sources share one loader.
        try {
            // A pushed icon is used even when the server list also has one.
            byte[] png = given != null
                    ? Base64.getDecoder().decode(given)
                    : listed;
            if (png == null) return;
            NativeImage img = NativeImage.read(new ByteArrayInputStream(png));
            // Always the same id, so a new icon replaces the previous texture under that name.
            Identifier id =
                    InGameMessenger.id("server_icon");
            Minecraft.getInstance().getTextureManager()
                    .register(id, Compat.texture("server_icon", img));
            tex = id;
        } catch (Exception ignored) {
            tex = null;
        }
    }

    /** Draws the server icon rounded-square at (x, y, size, size); falls back to a placeholder. */
    static void draw(GuiGraphicsExtractor g, int x, int y, int size, float alpha) {
        load();
        if (tex != null) {
            // Corner radius is 30% of the size, e.g. 9 for a 30 px icon.
            Library.roundedTex(g, tex, x, y, size, size, size * 0.30f, 0, 0, 1, 1, alpha);
            return;
        }
        // Alpha 0..1 is scaled into the top byte of the ARGB color; alpha above 1 would overflow
        // that byte.
        Panel.round(g, x, y, size, size, Math.max(2, size / 3),
                ((int) (alpha * 255) << 24) | 0x2A3040);
        Panel.drawIcon(g, "server", x + size * 0.18f, y + size * 0.18f, size * 0.64f,
                ((int) (alpha * 255) << 24) | 0xFFFFFF);
    }
}
