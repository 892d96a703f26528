package com.evletor.ingamemessenger.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.evletor.ingamemessenger.InGameMessenger;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;

/**
 * Player head art and the "someone is typing" face and dots.
 */
final class Faces {

    static final int AV = 29;

    /** Default size of a drawn face. */
    static final int FACE = 16;

    private Faces() {}

    /** Height of the typing row. */
    static final int TYPING_ROW = 12;

    /** A player head from the tab list, looked up by uuid or else by name, at the default size. */
    static void drawFace(GuiGraphicsExtractor g, UUID id, String name, int x, int y, float alpha) {
        drawFace(g, id, name, x, y, FACE, alpha);
    }

    /** A player head: the skin's face layer with its hat layer drawn over it. */
    static void drawFace(GuiGraphicsExtractor g, UUID id, String name, int x, int y, int size, float alpha) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        PlayerInfo info = conn == null ? null
                : id != null ? conn.getPlayerInfo(id)
                : name != null ? conn.getPlayerInfo(name) : null;
        // With no uuid, the name is hashed into a stable uuid so the same name always gets the
        // same default skin; a null name hashes the text "null".
        UUID skinId = id != null ? id : UUID.nameUUIDFromBytes(String.valueOf(name).getBytes());
        Identifier face = Compat.skinTexture(info != null ? info.getSkin() : DefaultPlayerSkin.get(skinId));
        // Automated runs can substitute a png for a name's skin. Inert without the property.
        Identifier test = testSkin(name);
        if (test != null) face = test;
        // Corner radius is 30% of the face, e.g. about 4.8 px for a 16 px face.
        float r = size * 0.3f;
        // Skin uv is in 1/64 units of a 64-wide skin, so the 8x8 face at (8,8) spans 0.125 to
        // 0.25.
        float k = 1f / 64f;
        // Skins are sampled with their own sampler so the 8x8 face stays blocky instead of
        // blurring when scaled up.
        Gfx.pixelated(face);
        Library.roundedTex(g, face, x, y, size, size, r,
                8 * k, 8 * k, 16 * k, 16 * k, alpha); // head front
        Library.roundedTex(g, face, x, y, size, size, r,
                40 * k, 8 * k, 48 * k, 16 * k, alpha); // hat, same crop
    }

    private static final Map<String, Object> testSkins = new HashMap<>();
    private static final boolean TEST = Boolean.getBoolean("ingamemessenger.autotest");

    /** When the autotest property is set, registers
     * gameDirectory/ingamemessenger-autotest-skins/&lt;name&gt;.png as that name's
     * skin texture. Results, including failures, are cached per name. */
    @SuppressWarnings("unchecked")
    private static <T> T testSkin(String name) {
        if (!TEST || name == null) return null;
        // A failed read caches Boolean.FALSE, so a missing png is tried once per name rather than
        // every frame.
        Object t = testSkins.computeIfAbsent(name, n -> {
            Path p = Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("ingamemessenger-autotest-skins").resolve(n + ".png");
            try {
                NativeImage img = NativeImage.read(
                        new ByteArrayInputStream(Files.readAllBytes(p)));
                DynamicTexture tex = Compat.texture("skin", img);
                Identifier id = InGameMessenger.id("dyn/skin/"
                        + n.toLowerCase().replaceAll("[^a-z0-9_]", "_"));
                Minecraft.getInstance().getTextureManager().register(id, tex);
                return id;
            } catch (Exception e) {
                return Boolean.FALSE;
            }
        });
        // The cache holds either an Identifier or the FALSE marker; only the marker becomes null.
        return t == Boolean.FALSE ? null : (T) t;
    }

    /** The typing indicator above the chat input: the first typing player's
     * face, if typing is visible, followed by the typing dots. */
    static void drawTyping(GuiGraphicsExtractor g) {
        ChatComponent chat = Minecraft.getInstance().gui.hud.getChat();
        float cs = (float) Compat.chatScale(chat);
        // Fixed offsets up from the bottom of the GUI put the row above the chat input.
        int y = g.guiHeight() - 10 - 18 - 6 - 9;
        String who = Typing.first();
        if (who != null && Prefs.seeTyping()) {
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            // The tab list lookup by name may miss; then the face falls back to the name-derived
            // default skin.
            UUID id = conn != null && conn.getPlayerInfo(who) != null
                    ? conn.getPlayerInfo(who).getProfile().id() : null;
            // An 11 px face at chat scale 1; e.g. at scale 0.5 fs is 6 (5.5 rounded up).
            int fs = Math.round(11 * cs);
            // centered within a FACE-wide slot scaled with the chat
            drawFace(g, id, who, Math.round(ChatMotion.shiftX(chat) + 4 * cs + (FACE * cs - fs) / 2f), y - 2, fs, 1f);
        }
        // The dots start 33 scaled px right of the chat's shifted left edge, past the face slot.
        Typing.render(g, (int) (ChatMotion.shiftX(chat) + 33 * cs), y);
    }
}
