/*
 * Builds the local player's position as a ChatText.Location wire string, and draws and opens a
 * received location capsule in chat. drawLoc paints a round pin badge, the coordinates, and a
 * second line. On hover that line shows the click hint; otherwise it shows the dimension name,
 * plus the distance when the player is in that dimension. openLoc carries out what the hint
 * promises, and both choose between the same two actions through journeyMap().
 */
package com.evletor.ingamemessenger.client;

import com.evletor.ingamemessenger.Platform;
import com.evletor.ingamemessenger.core.text.ChatText;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Coordinate capsules in chat: your location on the wire, and drawing and opening a received one. */
final class ChatLocations {
    private ChatLocations() {}

    /**
     * Returns null when there is no local player, so callers must handle having no location to
     * send.
     */
    static String myLocation() {
        var p = Minecraft.getInstance().player;
        return p == null ? null : new ChatText.Location(p.getGameProfile().name(), p.getBlockX(),
                p.getBlockY(), p.getBlockZ(), p.level().dimension().identifier().toString()).wire();
    }

    private static String dimName(String dim) {
        return switch (dim) {
            case "minecraft:overworld" -> Component.translatable("ingamemessenger.loc.overworld").getString();
            case "minecraft:the_nether" -> Component.translatable("ingamemessenger.loc.nether").getString();
            case "minecraft:the_end" -> Component.translatable("ingamemessenger.loc.end").getString();
            // Any other dimension drops its namespace, turns underscores into spaces and
            // capitalises the first letter, so "mymod:deep_dark" shows as "Deep dark"; an id with
            // nothing after the colon is shown raw.
            default -> { var n = dim.substring(dim.indexOf(':') + 1).replace('_', ' ');
                yield n.isEmpty() ? dim : Character.toUpperCase(n.charAt(0)) + n.substring(1); }
        };
    }

    static boolean journeyMap() { return Platform.get().isModLoaded("journeymap"); }

    /**
     * Capsule width, passed both to ChatUi.over and to ChatUi.loc so the hover test and the
     * registered area cover the same box.
     */
    static final int LOC_W = 128;
    static void drawLoc(GuiGraphicsExtractor g, ChatText.Location loc, int x, int y, float alpha) {
        Minecraft mc = Minecraft.getInstance();
        final int size = 17;
        int top = y + 1;
        boolean over = ChatUi.over(x, top, LOC_W, size);
        // Alpha is scaled to 0–255 and placed in the top byte of the ARGB colour, so alpha 0.5
        // gives 127.
        Panel.round(g, x, top, size, size, size / 2,
                ((int) (alpha * 255) << 24) | (over ? 0x4CD98A : 0x3DBE7A));
        Panel.drawIcon(g, "pin", x + 3.5f, top + 3, size - 7,
                ((int) (alpha * 255) << 24) | 0xFFFFFF);
        int tx = x + size + 5;
        Gfx.text(g, mc.font, loc.x() + ", " + loc.y() + ", " + loc.z(),
                tx, top, ((int) (alpha * 255) << 24) | (over ? 0xFFFFFF : 0xF2F3F7), false);
        String second;
        if (over) {
            second = Component.translatable(journeyMap() ? "ingamemessenger.loc.hint_jm"
                    : "ingamemessenger.loc.hint_copy").getString();
        } else {
            second = dimName(loc.dim());
            var p = mc.player;
            if (p != null && p.level().dimension().identifier().toString().equals(loc.dim())) {
                // Measures to the block's horizontal centre (x+0.5, z+0.5), not to its corner.
                double dist = Math.sqrt(p.distanceToSqr(loc.x() + 0.5, loc.y(), loc.z() + 0.5));
                // Under 1000 the distance shows as whole blocks; from 1000 up it shows in
                // thousands with one decimal, so 2345 becomes "2.3k".
                second += " \u00B7 " + Component.translatable("ingamemessenger.loc.dist",
                        dist < 1000 ? String.valueOf((int) dist)
                                : String.format(Locale.ROOT, "%.1fk", dist / 1000)).getString();
            }
        }
        ChatDates.smallText(g, second, tx, top + 11,
                ((int) (alpha * 255) << 24) | (over ? 0x9BE7A6 : 0x8E95A6));
        ChatUi.loc(loc, x, top, LOC_W, size);
    }

    static void openLoc(Screen screen, ChatText.Location l) {
        Minecraft mc = Minecraft.getInstance();
        // This uses the same journeyMap() check as the hover hint in drawLoc, so the action always
        // matches the hint that was shown.
        if (journeyMap()) Compat.clickCommand(screen, "/jmc wpedit " + l.wire());
        else { mc.keyboardHandler.setClipboard(l.coords());
            mc.gui.hud.setOverlayMessage(Component.translatable("ingamemessenger.loc.copied"), false); }
    }
}
