package com.evletor.ingamemessenger.client;

import com.mojang.authlib.GameProfile;
import com.evletor.ingamemessenger.Net;
import com.evletor.ingamemessenger.ServerCompat;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.core.text.ChatText;
import com.evletor.ingamemessenger.mixin.ChatScreenAccessor;
import com.evletor.ingamemessenger.mixin.CommandSuggestionsAccessor;
import com.evletor.ingamemessenger.mixin.EditBoxAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The chat's input line and its widgets: tabs, search, attachments, mentions, voice. */
public final class ChatInput {
    static final int H = 18, BOTTOM = 10, MAX_W = 280, SEND = 14;
    private static final int LIMIT = 256;

    private ChatInput() {}

    /** Line follows the chat's width, clamped to the screen. */
    static int fieldW(int sw) {
        Minecraft mc = Minecraft.getInstance();
        int w = Math.min(320, Compat.chatWidth(mc.gui.hud.getChat()) + 26);
        return Math.max(190, Math.min(sw - fieldX(sw) - 8, w));
    }

    static int fieldX(int sw) {
        Minecraft mc = Minecraft.getInstance();
        return Math.max(4, Math.round(ChatMotion.shiftX(mc.gui.hud.getChat())) + 2);
    }

    static int fieldY(int sh) {
        return sh - BOTTOM - H;
    }

    static int textY(int sh) {
        return fieldY(sh) + (H - 8) / 2;
    }

    private static int sendX(int sw) {
        return fieldX(sw) + fieldW(sw) - 3 - SEND;
    }

    private static int sendY(int sh) {
        return fieldY(sh) + (H - SEND) / 2;
    }

    /** Slot left of the send button. */
    static int smileX(int sw) {
        return sendX(sw) - 12 - 6;
    }

    /** Attach (paperclip) sits left of that slot. */
    static int pinX(int sw) {
        return smileX(sw) - 12 - 6;
    }

    private static int pinY(int sh) {
        return fieldY(sh) + (H - 12) / 2;
    }

    private static boolean pinShown() {
        return !VoiceClient.recording() && editId < 0;
    }

    static boolean overPin(double mx, double my, int sw, int sh) {
        return pinShown() && mx >= pinX(sw) - 2 && mx < pinX(sw) + 12 + 2
                && my >= pinY(sh) - 2 && my < pinY(sh) + 12 + 2;
    }

        // ==== Chat tabs (left of the line): channels, then personal messages ====

    private record Item(long channel, String name, int y) {}

    private static final List<Item> items = new ArrayList<>();
    private static int sideX, plusY = -1;
    private static boolean picking;
    private static final int ITEM = 22, ICON = 18, SEARCH_ROOM = 0;
    private static final int RES_H = 21, RES_SHOWN = 7, HEAD_H = 16;

    private static void drawTabs(GuiGraphicsExtractor g, int sw, int sh, int mx, int my) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        float open = ChatMotion.openness();
        items.clear();
        sideX = 0;
        int top = 8, foot = footTop(sh), bottom = foot - 4;
        int cx = sideX + (ChatMotion.SIDEBAR - ICON) / 2;

        Gfx.push(g);
        Gfx.raise(g, 360f);

        // Hairline divider, extremely transparent.
        int lx = sideX + ChatMotion.SIDEBAR - 1;
        g.fill(lx, 6, lx + 1, sh - 6, (Math.round(open * 56) << 24) | 0xFFFFFF);

        drawFoot(g, sh, mx, my, cx);

        if (searching) {
            // Header becomes a close (×) for results mode.
            boolean overX = mx >= sideX && mx < sideX + ChatMotion.SIDEBAR && my >= top && my < top + ITEM;
            Panel.round(g, cx, top + (ITEM - ICON) / 2, ICON, ICON, 9,
                overX ? 0xFF3A4258 : 0xFF2A3040);
            Gfx.text(g, font, "✕", cx + (ICON - font.width("✕")) / 2 + 1,
                    top + (ITEM - 8) / 2, 0xFFF2F3F7, false);
            plusY = -1;
            if (overX) {
                int tw = font.width(Component.translatable("ingamemessenger.search.close")) + 12;
                int tx = sideX + ChatMotion.SIDEBAR + 3;
                glassBox(g, tx, top + 4, tw, 14);
                Gfx.text(g, font, Component.translatable("ingamemessenger.search.close"),
                        tx + 6, top + 7, 0xFFF2F3F7, false);
            }
            Gfx.pop(g);
            return;
        }

        List<Messenger.Chan> want = Messenger.ordered();
        int y = top + (ITEM - ICON) / 2;
        Item hover = null;
        // personal messages get a thin separator before the first of them
        boolean sep = false;
        for (Messenger.Chan c : want) {
            if (y + ITEM > bottom - ITEM) break; // out of vertical room
            if (c.dm() && !sep) {
                sep = true;
                g.fill(cx + 3, y + 1, cx + ICON - 3, y + 2, 0x30FFFFFF);
                y += 4;
            }
            boolean on = c.id == Messenger.current;
            boolean over = mx >= sideX && mx < sideX + ChatMotion.SIDEBAR && my >= y && my < y + ITEM;

            // selection = a tinted block plus a solid bar at the left edge;
            // hover = a faint white wash
            if (on) {
                Panel.round(g, cx - 2, y, ICON + 4, ITEM, 7, 0x605B4BD6);
                Panel.round(g, sideX, y + 5, 3, ICON - 6, 1, 0xFFFFFFFF);
            } else if (over) {
                Panel.round(g, cx - 2, y, ICON + 4, ITEM, 7, 0x30FFFFFF);
            }

            // personal messages show a face; channels a round icon
            String title = c.game ? Component.translatable("ingamemessenger.dm.common").getString()
                    : c.dm() ? c.withName : "#" + c.name;
            if (c.dm()) {
                Faces.drawFace(g, c.with, c.withName, cx + 1, y + 3, ICON - 2, 1f);
            } else {
                Panel.round(g, cx, y + 2, ICON, ICON, 6,
                        on ? 0xFF7B68FF : 0xFF2A3040);
                if (c.game) {
                    Panel.drawIcon(g, "chats", cx + 3, y + 5, 12f, 0xFFFFFFFF);
                } else {
                    Gfx.text(g, font, "#", cx + (ICON - font.width("#")) / 2 + 1,
                            y + 7, 0xFFFFFFFF, false);
                }
            }
            // unread badge over the tab
            if (c.unread > 0) {
                String badge = c.unread > 99 ? "99+" : String.valueOf(c.unread);
                float bwf = Math.max(9f, (float) Math.ceil(font.width(badge) * Panel.smallScale()) + 4f);
                int bw = Math.round(bwf);
                int bx = cx + ICON - bw + 4, by = y;
                Panel.round(g, bx, by, bw, 9, 4, 0xFFE0475A);
                ChatDates.small(g, badge,
                        bx + (bw - (float) Math.ceil(font.width(badge) * Panel.smallScale())) / 2f, by + 2, 0xFFFFFFFF);
            }
            if (over) hover = new Item(c.id, title, y);
            items.add(new Item(c.id, title, y));
            y += ITEM;
        }
        // the "new personal message" button, right under the last tab
        plusY = (y + ITEM <= bottom) ? y : -1;
        if (plusY >= 0) {
            boolean over = mx >= sideX && mx < sideX + ChatMotion.SIDEBAR && my >= plusY && my < plusY + ITEM;
            Panel.round(g, cx, plusY + 2, ICON, ICON, 9,
                !picking && !over ? 0xFF2A3040 : 0xFF3A4258);
            int py = plusY + 2;
            g.fill(cx + 5, py + 8, cx + 13, py + 10, 0xFF9BE7A6); // "+"
            g.fill(cx + 8, py + 5, cx + 10, py + 13, 0xFF9BE7A6);
            if (over && !picking)
                hover = new Item(0, Component.translatable("ingamemessenger.dm.new_chat").getString(), plusY);
        }
        // footer buttons (settings / search) own the bottom hover if in reach
        Item footHover = footHover(sh, mx, my);
        if (footHover != null) hover = footHover;

        if (hover != null && !picking) {
            String n = hover.name();
            int tw = font.width(n) + 12, tx = sideX + ChatMotion.SIDEBAR + 3;
            glassBox(g, tx, hover.y() + 4, tw, 14);
            Gfx.text(g, font, n, tx + 6, hover.y() + 7, 0xFFF2F3F7, false);
        }
        if (picking) drawPicker(g, mx, my);
        Gfx.pop(g);
    }

    // ---- footer buttons: settings gear + search lens, just above the input ----

    private static int gearY(int sh) { return fieldY(sh) - 2; }
    private static int footTop(int sh) { return gearY(sh) - ITEM; }

    private static void drawFoot(GuiGraphicsExtractor g, int sh, int mx, int my, int cx) {
        int gy = gearY(sh);
        int sy = gy - ITEM;
        boolean inSide = mx >= sideX && mx < sideX + ChatMotion.SIDEBAR;
        Panel.drawIcon(g, "gear", cx + (ICON - 12) / 2, gy + (ITEM - 12) / 2, 12f,
            inSide && my >= gy && my < gy + ITEM ? 0xFFFFFFFF : 0xB3C8CCD8);
        Panel.drawIcon(g, "search", cx + (ICON - 12) / 2, sy + (ITEM - 12) / 2, 12f,
            searching ? 0xFF9C8CFF : inSide && my >= sy && my < sy + ITEM ? 0xFFFFFFFF : 0xB3C8CCD8);
    }

    /** The footer button under the cursor, with its tooltip (or null). */
    private static Item footHover(int sh, double mx, double my) {
        if (mx < sideX || mx >= sideX + ChatMotion.SIDEBAR) return null;
        int gy = gearY(sh), sy = gy - ITEM;
        if (my >= gy && my < gy + ITEM)
            return new Item(0, Component.translatable("ingamemessenger.screen.title").getString(), gy);
        if (my >= sy && my < sy + ITEM)
            return new Item(0, Component.translatable("ingamemessenger.search.hint").getString(), sy);
        return null;
    }

    private static boolean clickFoot(ChatScreen screen, double mx, double my) {
        int sh = screen.height, gy = gearY(sh), sy = gy - ITEM;
        if (my >= gy && my < gy + ITEM) {
            Minecraft.getInstance().gui.setScreen(new SettingsScreen(screen));
            return true;
        }
        if (my >= sy && my < sy + ITEM) {
            toggleSearch(screen);
            return true;
        }
        return false;
    }

    /** Online players (other than me), alphabetical, for the DM picker. */
    private static List<GameProfile> candidates() {
        Minecraft mc = Minecraft.getInstance();
        List<GameProfile> out = new ArrayList<>();
        if (mc.getConnection() == null || mc.player == null) return out;
        for (PlayerInfo info : mc.getConnection().getOnlinePlayers())
            if (!info.getProfile().id().equals(mc.player.getUUID()))
                out.add(info.getProfile());
        out.sort((a, b) -> ServerCompat.name(a).compareToIgnoreCase(ServerCompat.name(b)));
        return out.size() > 14 ? out.subList(0, 14) : out;
    }

    private static int[] pickerRect() {
        int n = Math.max(1, candidates().size());
        int h = n * 14 + 6;
        int x = sideX + ChatMotion.SIDEBAR + 4;
        int y = Math.max(4, Math.min(plusY, Minecraft.getInstance().getWindow().getGuiScaledHeight() - h - 4));
        return new int[]{x, y, 130, h};
    }

    private static void drawPicker(GuiGraphicsExtractor g, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        int[] r = pickerRect();
        glassBox(g, r[0], r[1], r[2], r[3]);
        List<GameProfile> list = candidates();
        if (list.isEmpty())
            Gfx.text(g, font, Component.translatable("ingamemessenger.dm.nobody"),
                    r[0] + 8, r[1] + 6, 0xFF8E95A6, false);
        for (int i = 0; i < list.size(); i++) {
            int iy = r[1] + 3 + i * 14;
            boolean over = mx >= r[0] && mx < r[0] + r[2] && my >= iy && my < iy + 14;
            if (over) Panel.round(g, r[0] + 3, iy, r[2] - 6, 14, 4, 0x1CFFFFFF);
            Faces.drawFace(g, ServerCompat.id(list.get(i)), ServerCompat.name(list.get(i)),
                    r[0] + 7, iy + 3, 8, 1f);
            Gfx.text(g, font, ServerCompat.name(list.get(i)), r[0] + 19, iy + 3,
                    over ? 0xFFFFFFFF : 0xFFC8CCD8, false);
        }
    }

    /** Click on the left tab column. Returns true if it was consumed. */
    static boolean clickTabs(ChatScreen screen, double mx, double my, int button) {
        if (picking) { // the DM picker floats above the tabs
            picking = false;
            int[] r = pickerRect();
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                List<GameProfile> list = candidates();
                int i = (int) Math.floor((my - r[1] - 3) / 14.0);
                if (i >= 0 && i < list.size())
                    Messenger.openDm(ServerCompat.id(list.get(i)));
                return true;
            }
            // fell through: a click outside the popup also activates the column
        }
        if (mx < sideX || mx >= sideX + ChatMotion.SIDEBAR) return false;
        if (button == 0 && clickFoot(screen, mx, my)) return true;

        if (searching) { // header = close search
            if (button == 0 && my >= 8 && my < 8 + ITEM) stopSearch(screen);
            return true;
        }
        for (Item it : items) {
            if (my >= it.y() && my < it.y() + ITEM) {
                if (button == 0) Messenger.select(it.channel());
                return true;
            }
        }
        if (plusY >= 0 && my >= plusY && my < plusY + ITEM && button == 0) {
            picking = true;
            return true;
        }
        return false;
    }

    /** Sends whatever is in the line and KEEPS the chat open (setting-gated). */
    static void sendLine(ChatScreen screen) {
        EditBox input = ((ChatScreenAccessor) screen).ingamemessenger$input();
        String v = input.getValue();
        if (!Prefs.keepOpen()) {
            Compat.pressEnter(screen); // the stock path closes the screen itself
            return;
        }
        screen.handleChatInput(v, true);
        input.setValue("");
    }

    /** Enter/numpad-enter in the line: send keeping the chat open (if set). */
    static boolean enter(ChatScreen screen, int key) {
        if ((key == 40 || key == 88)
                && Prefs.keepOpen() && !searching) {
            sendLine(screen);
            return true;
        }
        return false;
    }

    // ---- the close (✕) at the chat's top-right: shut chat, stay connected ----

    private static int[] closeBtn() {
        Minecraft mc = Minecraft.getInstance();
        ChatComponent chat = mc.gui.hud.getChat();
        int right = Math.round(ChatMotion.shiftX(chat)) + 2 + Compat.chatWidth(chat) + 14;
        return new int[]{right - 14, 6, 12, 12};
    }

    private static void drawClose(GuiGraphicsExtractor g, int mx, int my) {
        if (ChatMotion.openness() < 0.05f || searching) return; // search mode has its own ×
        int[] b = closeBtn();
        boolean over = mx >= b[0] - 2 && mx < b[0] + b[2] + 2 && my >= b[1] - 2 && my < b[1] + b[3] + 2;
        Panel.round(g, b[0] - 2, b[1] - 2, b[2] + 4, b[3] + 4, 8,
            over ? 0xC0E0475A : 0x901B1F2A);
        Font font = Minecraft.getInstance().font;
        Gfx.text(g, font, "✕", b[0] + (b[2] - font.width("✕")) / 2 + 1, b[1] + 2,
                over ? 0xFFFFFFFF : 0xFFC8CCD8, false);
    }

    private static boolean clickClose(double mx, double my) {
        if (ChatMotion.openness() < 0.05f || searching) return false;
        int[] b = closeBtn();
        if (mx >= b[0] - 2 && mx < b[0] + b[2] + 2 && my >= b[1] - 2 && my < b[1] + b[3] + 2) {
            Minecraft.getInstance().gui.setScreen(null);
            return true;
        }
        return false;
    }

    // ---- search across all my chats: a × closes it, the results
    //      panel grows between the header and the line ----

    record Found(long id, long channel, long t, String name, String bit) {}
    private static boolean searching;
    private static String query = "", sentQuery = "", shownQuery = "";
    private static long typedMs;
    private static List<Found> found = List.of();
    private static int foundSel, foundTop;

    /** How many hits we currently have. */
    static int foundCount() { return found.size(); }

    public static boolean searching() { return searching; }

    static void toggleSearch(ChatScreen screen) {
        if (searching) { stopSearch(screen); return; }
        searching = true;
        shownQuery = sentQuery = query = "";
        found = List.of();
        foundTop = foundSel = 0;
    }

    static void stopSearch(ChatScreen screen) {
        searching = false;
        found = List.of();
        query = "";
    }

    /** The server's answer came back; only the matching query is accepted. */
    static void onFound(String q, List<Messenger.Entry> list) {
        if (!searching || !q.equals(sentQuery)) return; // typed on
        List<Found> out = new ArrayList<>();
        for (Messenger.Entry e : list) {
            Messenger.Chan c = Messenger.channels.get(e.channel);
            String where = c == null ? "" : c.dm() ? "@" + c.withName : "#" + c.name;
            String what = "text".equals(e.kind) ? Messenger.body(e) : e.kind;
            out.add(new Found(e.id, e.channel, e.time, e.name == null ? "" : e.name,
                where.isEmpty() ? what : where + " · " + what));
        }
        found = out;
        shownQuery = q;
        foundTop = foundSel = 0;
    }

    /** Debounced send while typing. */
    private static void searchTick() {
        String q = query.strip();
        long now = System.currentTimeMillis();
        if (!q.equals(sentQuery)) {
            if (typedMs == 0) typedMs = now;
            if (now - typedMs >= 300) {
                sentQuery = q;
                typedMs = 0;
                if (q.length() >= 2) Net.toServer(new Proto.Find(q, 0));
                else { found = List.of(); shownQuery = q; }
            }
        } else typedMs = 0;
    }

            private static int[] headRect() {
        Minecraft mc = Minecraft.getInstance();
        ChatComponent chat = mc.gui.hud.getChat();
        int x = Math.round(ChatMotion.shiftX(chat)) + 2;
        int y = Math.max(3, Math.round(ChatMotion.chatTopY()) - 2);
        return new int[]{x, y, Compat.chatWidth(chat) + 14, HEAD_H};
    }

        private static int[] closeBtn(int[] r) { return new int[]{r[0] + r[2] - 15, r[1] + 3, 10, 10}; }

    private static int[] lensBtn(int[] r) { return new int[]{r[0] + r[2] - 30, r[1] + 3, 10, 10}; }

    private static boolean on(int[] b, double mx, double my) {
        return mx >= b[0] - 2 && mx < b[0] + b[2] + 2 && my >= b[1] - 2 && my < b[1] + b[3] + 2;
    }

    private static int[] resultsRect() {
        int[] h = headRect();
        int y = h[1] + h[3] + 4;
        return new int[]{h[0], y, h[2], Math.max(HEAD_H + 11, fieldY(Minecraft.getInstance()
            .getWindow().getGuiScaledHeight()) - barH() - 6 - y)};
    }

    private static int shownRows() {
        return Math.max(1, (resultsRect()[3] - 6) / RES_H);
    }

    private static void drawSearch(GuiGraphicsExtractor g, int sw, int sh, int mx, int my) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        float open = ChatMotion.openness();
        if (open < 0.05f || !searching) return;
        int[] r = headRect();
        Gfx.push(g);
        Gfx.raise(g, 420f);
        Panel.round(g, r[0], r[1], r[2], r[3], 7, (Math.round(open * 216) << 24) | 0x161A23);

        int[] close = closeBtn(r);
        lensBtn(r);
        // ---- the header row ----
        if (searching) {
            searchTick();
            Panel.drawIcon(g, "search", r[0] + 6, r[1] + 3, 10f, 0xFF9C8CFF);
            int tx = r[0] + 21, maxW = r[2] - 21 - 22;
            if (query.isEmpty())
                Gfx.text(g, font, Component.translatable("ingamemessenger.search.hint"),
                        tx, r[1] + 4, 0xFF6C7386, false);
            String shown = query;
            while (font.width(shown) > maxW && shown.length() > 1) shown = shown.substring(1);
            Gfx.text(g, font, shown, tx, r[1] + 4, 0xFFF2F3F7, false);
            if ((System.currentTimeMillis() / 500) % 2 == 0) {
                int cx = tx + font.width(shown);
                g.fill(cx, r[1] + 3, cx + 1, r[1] + 13, 0xFFF2F3F7);
            }
            boolean overX = on(close, mx, my);
            // the × here means "close the search"
            Gfx.text(g, font, "✕", close[0] + 1, close[1] + 1,
                overX ? 0xFFFFFFFF : 0xFF8E95A6, false);
        }

        // ---- results ----
        if (searching) {
            int[] rr = resultsRect();
            if (query.strip().length() < 2)
                Gfx.text(g, font, Component.translatable("ingamemessenger.search.type"),
                        rr[0] + 10, rr[1] + 9, 0xFF8E95A6, false);
            else if (found.isEmpty() && shownQuery.equals(query.strip()))
                Gfx.text(g, font, Component.translatable("ingamemessenger.search.none"),
                        rr[0] + 10, rr[1] + 9, 0xFF8E95A6, false);
            for (int i = 0; i < shownRows() && foundTop + i < found.size(); i++) {
                Found f = found.get(foundTop + i);
                int ry = rr[1] + 3 + i * RES_H;
                boolean hot = foundTop + i == foundSel
                    || (mx >= rr[0] && mx < rr[0] + rr[2] && my >= ry && my < ry + RES_H);
                Panel.round(g, rr[0] + 3, ry, rr[2] - 6, RES_H - 2, 6,
                    hot ? (foundTop + i == foundSel ? 0xB05B4BD6 : 0xB02A3040)
                        : 0x901B1F2A);
                String when = ChatDates.when(f.t());
                Gfx.text(g, font, f.name().isEmpty() ? "•" : f.name(), rr[0] + 10, ry + 2,
                        f.name().isEmpty() ? 0xFFC8CCD8 : (0xFF000000 | ChatDecor.colorOf(f.name())), false);
                float ww = (float) Math.ceil(font.width(when) * Panel.smallScale());
                ChatDates.small(g, when, rr[0] + rr[2] - 10 - ww, ry + 3, 0xFF6C7386);
                ChatDates.small(g, font.plainSubstrByWidth(f.bit(), (int) ((rr[2] - 22) / Panel.smallScale())),
                        rr[0] + 10, ry + 12, 0xFFB8BECC);
            }
        }
        Gfx.pop(g);
    }

    /** Click while searching. Returns true if the click was ours. */
    private static boolean clickSearch(ChatScreen screen, double mx, double my) {
        if (!searching) return false;
        int[] r = headRect();

        if (on(closeBtn(r), mx, my)) { stopSearch(screen); return true; }
        if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) return true;

        if (searching && !found.isEmpty()) {
            int[] rr = resultsRect();
            if (mx < rr[0] || mx >= rr[0] + rr[2] || my < rr[1] || my >= rr[1] + rr[3]) return false;
            int i = foundTop + (int) Math.floor((my - rr[1] - 3) / RES_H);
            if (i >= 0 && i < found.size()) jump(screen, found.get(i));
            return true;
        }
        return false;
    }

    /** Close the search and open the hit's chat at that message. */
    private static void jump(ChatScreen screen, Found f) {
        stopSearch(screen);
        if (Messenger.current != f.channel()) Messenger.select(f.channel());
        Feed.jumpTo(f.id());
    }

    static boolean searchChar(char c) { // CharacterEvent: printable input
        if (!searching || c < 32 || c == 127) return false;
        if (query.length() < 100) query += c;
        return true;
    }

    static boolean searchKey(ChatScreen screen, int key) {
        if (!searching) return false;
        switch (key) {
            case 41 -> stopSearch(screen);
            case 40, 88 -> {
                if (!found.isEmpty()) jump(screen, found.get(Math.min(foundSel, found.size() - 1)));
            }
            case 82 -> moveSel(-1);
            case 81 -> moveSel(+1);
            case 42 -> query = (Compat.ctrlDown() || query.isEmpty())
                ? "" : query.substring(0, query.length() - 1);
            case 25 -> {
                if (Compat.ctrlDown()) {
                    String t = Minecraft.getInstance().keyboardHandler.getClipboard()
                        .replaceAll("[\\r\\n\\t]", " ");
                    query = (query + t).length() > 100 ? (query + t).substring(0, 100) : query + t;
                }
            }
            default -> { return key == 76 || key == 80
                || key == 79 || key == 74 || key == 77; }
        }
        return true;
    }

    private static void moveSel(int d) {
        if (found.isEmpty()) return;
        foundSel = Math.max(0, Math.min(found.size() - 1, foundSel + d));
        foundTop = Math.max(Math.min(foundTop, foundSel), foundSel - shownRows() + 1);
    }

    static boolean scrollSearch(int sw, int sh, double mx, double my, double delta) {
        if (!searching || found.size() <= shownRows()) return false;
        int[] r = resultsRect();
        if (mx < r[0] || mx >= r[0] + r[2] || my < r[1] || my >= r[1] + r[3]) return false;
        foundTop = Math.max(0, Math.min(found.size() - shownRows(), foundTop - (int) Math.signum(delta)));
        return true;
    }

    /** The chat message list ends here. */
    public static int listBottom(int sh) {
        return fieldY(sh) - 1 - barH();
    }

        private static int replyTo = -1;

    /** Arm a reply to a message; the banner above the line labels it. */
    static void setReply(int mid) { replyTo = mid; }

    /** The armed reply; cleared once taken. */
    public static int takeReply() {
        int r = replyTo;
        replyTo = -1;
        return r;
    }

    /** Height pushed above the line by the reply/edit banner and the attachment tray. */
    static int barH() {
        return (replyTo < 0 && editId < 0 ? 0 : 19) + lowerH();
    }

    // ---- editing your own message: the line carries its full text (emojis
    //      collapsed to their line chars) and the send becomes an edit ----

    private static int editId = -1;

    static void startEdit(ChatScreen screen, int mid) {
        String t = ChatReplies.fullText(mid);
        if (t == null) return;
        editId = mid;
        replyTo = -1;
        EditBox input = ((ChatScreenAccessor) screen).ingamemessenger$input();
        input.setValue(unexpand(t));
        input.moveCursorToEnd(false);
        screen.setFocused(input);
    }

    static void stopEdit() { editId = -1; }

    /** Turn `:pack/sticker:` back into the line's single emoji char. */
    private static String unexpand(String text) {
        Matcher m = Pattern
                .compile(":([A-Za-z0-9_\\-]{1,64})/([A-Za-z0-9_\\-]{1,64}):").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Library.Sticker st = Library.get(m.group(1), m.group(2));
            m.appendReplacement(out,
                    Matcher.quoteReplacement(st != null ? emojiChar(st) : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The line's raw text, ready for {@code handleChatInput} (may be "" when
     *  the send wasn't a network message — an edit submit, or a pending image). */
    public static String send(String text) {
        int edit = editId, reply = replyTo;
        editId = -1;
        if (edit >= 0) {
            if (!text.isBlank() && !text.startsWith("/")) {
                Messenger.Entry e = Messenger.byId(edit);
                String body = expand(text.strip());
                boolean marked = e != null
                    && ChatText.replyTarget(e.text()) >= 0; // keep its reply mark
                Net.toServer(new Proto.Edit(edit, marked
                    ? "↩" + ChatText.replyTarget(e.text()) + " " + body : body));
            }
            return "";
        }
        // pending images send as an album; any typed text becomes its caption
        if (!Images.atts.isEmpty() && !text.startsWith("/")) {
            replyTo = -1;
            Images.sendAlbum(expand(text).strip(), reply);
            return "";
        }
        if (text.isBlank()) return "";
        if (text.startsWith("/")) {
            CommandAnswer.sent(text);
            return text; // server commands go out un-decoded
        }
        replyTo = -1; // single-use
        String out = expand(text).strip();
        if (Messenger.sendText(out, Math.max(0, reply)))
            return ""; // the messenger sent it itself
        return reply >= 0 ? "↩" + reply + " " + out : out;
    }

    // ---- the reply/edit banner above the line ----

    private static int[] barRect(int sw, int sh) {
        return new int[]{fieldX(sw) + 10, fieldY(sh) - 18 - lowerH(), fieldW(sw) - 20, 15};
    }

    private static void drawBar(GuiGraphicsExtractor g, int sw, int sh, int mx, int my) {
        if (replyTo < 0 && editId < 0) return;
        Font font = Minecraft.getInstance().font;
        int[] r = barRect(sw, sh);
        Panel.round(g, r[0] - 1, r[1] - 1, r[2] + 2, r[3] + 2, 8, 0x30FFFFFF);
        Panel.round(g, r[0], r[1], r[2], r[3], 7, 0xEC161A23);
        g.fill(r[0] + 6, r[1] + 3, r[0] + 8, r[1] + r[3] - 3, 0xFF7B68FF);
        String[] info = ChatReplies.replyInfo(editId >= 0 ? editId : replyTo);
        String who = info == null ? Component.translatable("ingamemessenger.reply.unknown").getString()
                : info[0] == null ? Component.translatable("ingamemessenger.reply.server").getString() : info[0];
        Component head = editId >= 0 ? Component.translatable("ingamemessenger.edit.bar")
                : Component.translatable("ingamemessenger.reply.to", who);
        int x = r[0] + 12, y = r[1] + (r[3] - 8) / 2;
        Gfx.text(g, font, head, x, y, 0xFF9C8CFF, false);
        x += font.width(head) + 6;
        // the quoted text, cut with an ellipsis to leave room for the ×
        String text = info == null ? "" : info[1];
        int room = r[0] + r[2] - 18 - x;
        String cut = font.plainSubstrByWidth(text, Math.max(0, room));
        if (cut.length() < text.length())
            cut = font.plainSubstrByWidth(text, Math.max(0, room - font.width("…"))) + "…";
        Gfx.text(g, font, cut, x, y, 0xFF9AA1B2, false);
        boolean overX = overBarClose(mx, my, sw, sh);
        Gfx.text(g, font, "✕", r[0] + r[2] - 11, y, overX ? 0xFFFFFFFF : 0xFF8E95A6, false);
    }

    private static boolean overBarClose(double mx, double my, int sw, int sh) {
        int[] r = barRect(sw, sh);
        return (replyTo >= 0 || editId >= 0) && mx >= r[0] + r[2] - 14 && mx < r[0] + r[2]
                && my >= r[1] && my < r[1] + r[3];
    }

    static boolean overSend(double mx, double my, int sw, int sh) {
        return mx >= sendX(sw) && mx < sendX(sw) + SEND && my >= sendY(sh) && my < sendY(sh) + SEND;
    }

    /** Draws the line with its buttons, banners and popups. */
    public static void drawField(GuiGraphicsExtractor g, ChatScreen screen) {
        Minecraft mc = Minecraft.getInstance();
        int w = screen.width, h = screen.height;
        int x = fieldX(w), y = fieldY(h), fw = fieldW(w);
        String text = ((ChatScreenAccessor) screen).ingamemessenger$input().getValue();
        boolean commands = false;
        CommandSuggestionsAccessor suggest = (CommandSuggestionsAccessor) ((ChatScreenAccessor) screen)
                .ingamemessenger$suggestions();
        if (suggest.ingamemessenger$commandsOnly()) {
            suggest.ingamemessenger$setCommandsOnly(false);
            ((ChatScreenAccessor) screen).ingamemessenger$suggestions().updateCommandInfo();
        }
        // mouse in GUI coordinates
        int mx = (int) (mc.mouseHandler.xpos() * w / mc.getWindow().getScreenWidth());
        int my = (int) (mc.mouseHandler.ypos() * h / mc.getWindow().getScreenHeight());

        Panel.round(g, x - 1, y - 1, fw + 2, H + 2, 10, 0x24FFFFFF);
        Panel.round(g, x, y, fw, H, 9, 0x9C161A23);
        drawBar(g, w, h, mx, my);
        CommandAnswer.draw(g, screen, mx, my);
        if (!Panel.open) Feed.hover(g, mx, my);
        int playerY = Panel.open && !Panel.command
                ? y - 5 - barH() - Panel.panelHeight() - MP_H - 6 : y - barH() - MP_H - 6;
        Faces.drawTyping(g);
        miniPlayer(g, x + (fw - MP_W) / 2, playerY, mx, my, true);

        if (text.isEmpty() && !VoiceClient.recording()) {
            boolean muted = !commands && Muted.here() > 0L;
            Gfx.text(g, mc.font,
                    muted ? Muted.hint()
                    : Component.translatable(commands ? "ingamemessenger.input.command_hint"
                    : "ingamemessenger.input.hint"), inputX(w), textY(h), muted ? 0xFFE0707A : 0xFF6C7386, false);
        }

        // send / voice button
        int sx = sendX(w), sy = sendY(h);
        boolean ready = !text.isBlank() || !Images.atts.isEmpty();
        boolean mic = !ready && VoiceClient.available();
        boolean rec = VoiceClient.recording();
        ((ChatScreenAccessor) screen).ingamemessenger$input().setVisible(!rec);
        Panel.round(g, sx, sy, SEND, SEND, 7, rec ? 0xFFE0475A : ready ? 0xFF7B68FF : 0x28FFFFFF);
        int ax = sx + 6, ay = sy + 7;
        if (!mic && !rec) {
            Panel.drawIcon(g, "send", sx + 4.5f, sy + 4, 6f, ready ? 0xFFFFFFFF : 0xFF8E95A6);
        } else {
            Panel.drawIcon(g, "mic", sx + 3, sy + 3, 8f, rec ? 0xFFFFFFFF : 0xFFC8CCD8);
        }
        if (rec) {
            // pulsing dot sized by the input level, then elapsed / max time
            float pulse = 0.55f + 0.45f * (float) Math.sin(System.currentTimeMillis() / 180.0);
            float dot = (6f + VoiceClient.level() * 4f) / 10f;
            Gfx.push(g);
            Gfx.move(g, x + 15, y + 9f);
            Gfx.scale(g, dot, dot);
            Panel.round(g, -5, -5, 10, 10, 5, ((int) (pulse * 255f) << 24) | 0xE0475A);
            Gfx.pop(g);
            long ms = VoiceClient.recordingMs();
            String t = ms / 60000L + ":" + (ms / 1000L % 60L < 10L ? "0" : "") + ms / 1000L % 60L + " / "
                    + VoiceClient.maxSeconds / 60 + ":" + (VoiceClient.maxSeconds % 60 < 10 ? "0" : "")
                    + VoiceClient.maxSeconds % 60;
            Gfx.text(g, mc.font, t, x + 24, textY(h), 0xFFF2F3F7, false);
            Component hint = Component.translatable("ingamemessenger.voice.hint");
            Gfx.text(g, mc.font, hint, sx - 8 - mc.font.width(hint), textY(h), 0xFF8E95A6, false);
        }

        // length counter once the message gets near the limit
        int len = expand(text).length() + (replyTo >= 0 ? 2 + String.valueOf(replyTo).length() : 0);
        int countW = 0;
        if (len > 200) {
            String n = len + "/" + LIMIT;
            countW = mc.font.width(n) + 6;
            Gfx.text(g, mc.font, n, pinX(w) - 5 - mc.font.width(n), textY(h),
                    len >= LIMIT ? 0xFFFF6E6E : 0xFF8E95A6, false);
        }
        EditBox line = ((ChatScreenAccessor) screen).ingamemessenger$input();
        line.setX(inputX(w));
        line.setY(textY(h));
        line.setWidth(pinX(w) - 6 - inputX(w) - countW);

        drawClose(g, mx, my);
        drawTabs(g, w, h, mx, my);
        drawSearch(g, w, h, mx, my);
        drawTray(g, w, h, mx, my);

        if (pinShown()) {
            boolean over = overPin(mx, my, w, h);
            Panel.drawIcon(g, "clip", pinX(w) + 0.5f, pinY(h), 12f,
                    !over && !attachOpen ? 0xB3C8CCD8 : 0xFFFFFFFF);
            if (attachOpen) {
                drawAttach(g, w, h, mx, my);
            } else if (over) {
                Component tip = Component.translatable("ingamemessenger.attach.tip");
                int tw = mc.font.width(tip) + 12;
                int tx = Math.min(w - tw - 4, pinX(w) + 6 - tw / 2);
                int ty = y - barH() - 18;
                Gfx.push(g);
                Gfx.raise(g, 400f);
                glassBox(g, tx, ty, tw, 14);
                Gfx.text(g, mc.font, tip, tx + 6, ty + 3, 0xFFF2F3F7, false);
                Gfx.pop(g);
            }
        }
    }

    // ---- the pending attachments: a horizontal tray of thumbnails above the
    //      line, sent together as an album ----

    private static List<Images.Shot> shots = List.of();
    private static final int TW = 52, TH = 30, A_GAP = 4, A_ROW = 16, MW = 228;

    /** Closes the attach menu. */
    static void closeAttach() { attachOpen = false; }

    static boolean attachOpen; // menu is up (+ on the tray or the paperclip)
    private static final int TRAY = 40, TRAY_GAP = 6, PROG = 13;
    /** Private-use chars reserved for emoji in the line. */
    private static final int FIRST = 0xE900, LAST = 0xECFF;

    private static int trayH() { return Images.atts.isEmpty() ? 0 : TRAY + 6; }

    /** Room the streaming-send progress bar takes under the tray. */
    private static int progH() { return Images.sending ? PROG : 0; }

    private static int lowerH() { return trayH() + progH(); }

    private static int[] trayCell(int sw, int sh, int i) {
        int y = fieldY(sh) - progH() - 4 - TRAY;
        return new int[]{fieldX(sw) + 10 + i * (TRAY + TRAY_GAP), y, TRAY};
    }

    private static int[] trayClose(int[] c) {
        return new int[]{c[0] + c[2] - 9, c[1] - 3, 12, 12};
    }

    private static boolean in(int[] b, double mx, double my) {
        return mx >= b[0] && mx < b[0] + b[2]
            && my >= b[1] && my < b[1] + (b.length > 3 ? b[3] : b[2]);
    }

    private static void drawTray(GuiGraphicsExtractor g, int sw, int sh, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        Gfx.push(g);
        Gfx.raise(g, 350f);

        List<Images.Att> atts = Images.atts;
        for (int i = 0; i < atts.size(); i++) {
            Images.Att a = atts.get(i);
            int[] c = trayCell(sw, sh, i);
            Panel.round(g, c[0] - 1, c[1] - 1, c[2] + 2, c[2] + 2, 7, 0x30FFFFFF);
            Panel.round(g, c[0], c[1], c[2], c[2], 6, 0xF0161A23);
            Images.Thumb t = a.thumb;
            if (t != null) {
                float k = Math.max((float) (c[2] - 4) / t.w(), (float) (c[2] - 4) / t.h());
                int srcW = Math.round((c[2] - 4) / k), srcH = Math.round((c[2] - 4) / k);
                int u = (t.w() - srcW) / 2, v = (t.h() - srcH) / 2;
                Gfx.blit(g, t.rl(), c[0] + 2, c[1] + 2, c[2] - 4, c[2] - 4,
                        u, v, Math.min(srcW, t.w()), Math.min(srcH, t.h()), t.w(), t.h(), 0xFFFFFFFF);
            } else {
                // still loading: one dot of a slow spinner
                int ph = (int) ((System.currentTimeMillis() / 300) % 3);
                int cx = c[0] + c[2] / 2, cy = c[1] + c[2] / 2;
                for (int d = 0; d < 3; d++)
                    Panel.round(g, cx - 8 + d * 6, cy - 2, 4, 4, 2,
                            d == ph ? 0xF0C8CCD8 : 0x60C8CCD8);
            }
            // remove button
            int[] x = trayClose(c);
            boolean over = in(x, mx, my);
            Panel.round(g, x[0], x[1], x[2], x[2], 6, over ? 0xFFE0475A : 0xF02A3040);
            Gfx.text(g, font, "✕", x[0] + 3, x[1] + 2, 0xFFFFFFFF, false);
        }

        // the "+" to add another image
        if (!atts.isEmpty() && atts.size() < 4) {
            int[] c = trayCell(sw, sh, atts.size());
            boolean over = in(c, mx, my);
            Panel.round(g, c[0], c[1], c[2], c[2], 6, over ? 0xE02A3040 : 0xD01B1F2A);
            Gfx.text(g, font, "+", c[0] + (c[2] - font.width("+")) / 2, c[1] + c[2] / 2 - 4,
                    over ? 0xFFFFFFFF : 0xFFC8CCD8, false);
        }
        if (Images.sending) {
            int bx = fieldX(sw) + 10, bw = fieldW(sw) - 20;
            drawProgress(g, bx, fieldY(sh) - PROG, bw);
        }
        Gfx.pop(g);
    }

    /** "Sending N/M" + a pill filling with the stream — full line width. */
    static void drawProgress(GuiGraphicsExtractor g, int x, int y, int w) {
        String label = Component.translatable("ingamemessenger.image.sending_n",
                Math.min(Images.sendTotal, Images.sendDone + 1), Images.sendTotal).getString();
        ChatDates.small(g, label, x + 2, y + 1, 0xFFC8CCD8);
        int lw = (int) Math.ceil(Minecraft.getInstance().font.width(label) * Panel.smallScale()) + 8;
        int bx = x + lw, bw = Math.max(20, w - lw - 2);
        Panel.round(g, bx, y + 2, bw, 4, 2, 0x30FFFFFF);
        Panel.round(g, bx, y + 2, Math.max(4, Math.round(bw * Images.progress())), 4, 2, 0xFF7B68FF);
    }

    private static boolean clickTray(int sw, int sh, double mx, double my) {
        List<Images.Att> atts = Images.atts;
        for (int i = 0; i < atts.size(); i++) {
            int[] c = trayCell(sw, sh, i);
            if (in(trayClose(c), mx, my)) {
                Images.remove(atts.get(i));
                return true;
            }
            if (in(c, mx, my)) return true; // the tray owns its row
        }
        if (!atts.isEmpty() && atts.size() < 4 && in(trayCell(sw, sh, atts.size()), mx, my)) {
            attachOpen = true;
            shots = Images.enabled ? Images.shots(8) : List.of();
            return true;
        }
        return false;
    }

    // ---- the attach menu: paperclip button left of the voice/send ----

    private static int rows() { return Images.enabled ? 3 : 2; } // loc/poll [/image]

        private static int shotsH() { // gallery (label + grid) only when enabled
        if (!Images.enabled) return 0;
        return 12 + (shots.isEmpty() ? 12 : ((shots.size() + 3) / 4) * (TH + A_GAP));
    }

    private static int[] attachRect(int sw, int sh) {
        int h = 4 + rows() * A_ROW + shotsH() + 4;
        int x = Math.max(4, Math.min(sw - MW - 4, pinX(sw) + 12 + 6 - MW));
        return new int[]{x, fieldY(sh) - barH() - 6 - h, MW, h};
    }

    private static void drawAttach(GuiGraphicsExtractor g, int sw, int sh, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        int[] r = attachRect(sw, sh);
        Gfx.push(g);
        Gfx.raise(g, 400f);
        glassBox(g, r[0], r[1], r[2], r[3]);

        String[][] items = {{"pin", "ingamemessenger.attach.loc"},
            {"poll", "ingamemessenger.attach.poll"}, {"image", "ingamemessenger.attach.file"}};
        for (int i = 0; i < rows(); i++) {
            int iy = r[1] + 4 + i * A_ROW;
            boolean over = mx >= r[0] && mx < r[0] + r[2] && my >= iy && my < iy + A_ROW;
            boolean off = i == 2 && Images.full(); // disabled when full
            if (over && !off) Panel.round(g, r[0] + 3, iy, r[2] - 6, A_ROW, 4, 0x1CFFFFFF);
            Panel.drawIcon(g, items[i][0], r[0] + 8, iy + 3, 10f,
                    off ? 0x80C8CCD8 : 0xFFC8CCD8);
            Gfx.text(g, font, Component.translatable(items[i][1]), r[0] + 23, iy + 4,
                    off ? 0xFF6C7386 : over ? 0xFFFFFFFF : 0xFFC8CCD8, false);
        }

        if (Images.enabled) {
            int sy = r[1] + 4 + rows() * A_ROW;
            ChatDates.small(g, Component.translatable("ingamemessenger.attach.shots").getString(),
                    r[0] + 8, sy + 2, 0xFF8E95A6);
            sy += 12;
            if (shots.isEmpty()) {
                ChatDates.small(g, Component.translatable("ingamemessenger.attach.none").getString(),
                        r[0] + 8, sy + 1, 0xFF6C7386);
            }
            for (int i = 0; i < shots.size(); i++) {
                int tx = r[0] + 4 + (i % 4) * (TW + 4);
                int ty = sy + (i / 4) * (TH + A_GAP);
                boolean over = mx >= tx && mx < tx + TW && my >= ty && my < ty + TH;
                Panel.round(g, tx, ty, TW, TH, 3, 0xFF0E1016);
                Images.Thumb t = Images.thumb(shots.get(i));
                if (t != null) {
                    float k = Math.min((float) TW / t.w(), (float) TH / t.h());
                    int dw = Math.round(t.w() * k), dh = Math.round(t.h() * k);
                    Gfx.blit(g, t.rl(), tx + (TW - dw) / 2, ty + (TH - dh) / 2,
                        dw, dh, 0, 0, t.w(), t.h(), t.w(), t.h(), 0xFFFFFFFF);
                }
                if (over) Gfx.outline(g, tx, ty, TW, TH, 0xFF7B68FF);
            }
        }
        Gfx.pop(g);
    }

    private static void attachClick(ChatScreen screen, double mx, double my, int[] r) {
        int row = (int) Math.floor((my - r[1] - 4) / A_ROW);
        if (my < r[1] + 4 || row < 0 || row >= rows()) {
            // gallery cell
            int sy = r[1] + 4 + rows() * A_ROW + 12;
            for (int i = 0; i < shots.size(); i++) {
                int tx = r[0] + 4 + (i % 4) * (TW + 4);
                int ty = sy + (i / 4) * (TH + A_GAP);
                if (mx >= tx && mx < tx + TW && my >= ty && my < ty + TH) {
                    Images.add(shots.get(i).file(), false);
                    return;
                }
            }
            return;
        }
        if (row == 0) {
            String loc = ChatLocations.myLocation();
            if (loc != null) screen.handleChatInput(loc, false);
        } else if (row == 1) {
            Minecraft.getInstance().gui.setScreen(new PollScreen(screen, takeReply()));
        } else if (!Images.full()) {
            Images.pickFile();
        }
    }

    // ---- layout onto the screen-level input ----

    static void place(EditBox input, int sw, int sh) {
        input.setX(inputX(sw));
        input.setY(textY(sh));
        input.setWidth(pinX(sw) - 6 - inputX(sw));
    }

    /** Text start inside the line. */
    static int inputX(int sw) { return fieldX(sw) + 11; }

    /** Dark glass panel + thin backlit border — for chat hint/chart cards. */
    public static void glassBox(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        glassBox(g, x, y, w, h, 200);
    }

    /** Same, with a darker-or-lighter glass alpha (0..255). */
    public static void glassBox(GuiGraphicsExtractor g, int x, int y, int w, int h, int alpha) {
        Panel.round(g, x - 1, y - 1, w + 2, h + 2, 7, 0x30FFFFFF);
        Panel.round(g, x, y, w, h, 6, (alpha << 24) | 0x161A23);
    }

    /** A rounded highlight block for one selected row. */
    public static void highlight(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        Panel.round(g, x, y, w, h, 4, 0xC05B4BD6);
    }

        public static void renderUsage(GuiGraphicsExtractor g, Screen screen,
            List<FormattedCharSequence> lines, int pos, int width) {
        if (lines.isEmpty()) return;
        Font font = Minecraft.getInstance().font;
        int w = 0;
        for (FormattedCharSequence l : lines) w = Math.max(w, font.width(l));
        int sw = screen.width;
        float k = Math.min(1f, (sw - 18f) / w); // shrink to fit the card
        int cardW = Math.round(w * k);
        int x = width >= sw ? inputX(sw) : pos;
        x = Math.max(9, Math.min(x, sw - cardW - 9));
        int h = Math.round(lines.size() * 11 * k) + 6;
        int y = listBottom(screen.height) - 3 - h;
        glassBox(g, x - 5, y, cardW + 10, h);
        Gfx.push(g);
        Gfx.move(g, x, y + 4);
        Gfx.scale(g, k, k);
        for (int i = 0; i < lines.size(); i++)
            Gfx.text(g, font, lines.get(i), 0, i * 11, 0xFFFFFFFF);
        Gfx.pop(g);
    }

    // ---- per-line emoji picture: each sticker field is ONE codepoint in the
    //      line, and a drawn picture is laid over the input text at it ----

    private static final Map<String, Character> charOf = new HashMap<>();
    private static final Map<Character, String> codeOf = new HashMap<>();
    private static int next = FIRST;

    /** The reserved char standing for a sticker inside the line (assign once). */
    static String emojiChar(Library.Sticker s) {
        String code = s.pack() + "/" + s.id();
        Character c = charOf.get(code);
        if (c == null) {
            if (next > LAST) return ":" + code + ":"; // PUA exhausted: text
            c = (char) next++;
            charOf.put(code, c);
            codeOf.put(c, code);
        }
        return String.valueOf(c);
    }

    /** Turn the line's stored emoji chars back into the wire markup. */
    public static String expand(String text) {
        if (codeOf.isEmpty()) return text;
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            String code = codeOf.get(c);
            out.append(code != null ? ":" + code + ":" : String.valueOf(c));
        }
        return out.toString();
    }

    /** Paint the line's emoji pictures over their chars. */
    public static void drawLineEmoji(GuiGraphicsExtractor g, ChatScreen screen) {
        if (codeOf.isEmpty()) return;
        EditBox input = ((ChatScreenAccessor) screen).ingamemessenger$input();
        String v = input.getValue();
        int from = Math.min(((EditBoxAccessor) input).ingamemessenger$displayPos(), v.length());
        Font font = Minecraft.getInstance().font;
        int x0 = input.getX(), maxX = x0 + input.getInnerWidth();
        Gfx.push(g);
        Gfx.raise(g, 50f); // above the input's own text
        for (int i = from; i < v.length(); i++) {
            String code = codeOf.get(v.charAt(i));
            if (code == null) continue;
            int x = x0 + font.width(v.substring(from, i));
            if (x + 10 > maxX) break;
            ChatUi.emoji(g, code, x + 1, input.getY() - 1, 9f, 1f);
        }
        Gfx.pop(g);
    }

    // ---- mention completion: while typing a token after "@", the rows of
    //      matching PLAYERS show above the line; Tab/Enter fills one in ----

    private static String mentionFor = "";
    private static int mentionSel;

    private static final int ROW = 14;
    static final int MP_W = 190;
    static final int MP_H = 18;

    /** The "@" token at the cursor as {start index, typed prefix}, or null
     *  when no mention is in progress. */
    private static Object[] mentionAt(EditBox input) {
        String v = input.getValue();
        int cur = Math.min(input.getCursorPosition(), v.length());
        int i = cur;
        while (i > 0 && (Character.isLetterOrDigit(v.charAt(i - 1)) || v.charAt(i - 1) == '_')) i--;
        if (i == 0 || v.charAt(i - 1) != '@' || v.startsWith("/") || cur - i > 16) return null;
        int at = i - 1;
        // the "@" must start a word
        if (at > 0 && !Character.isWhitespace(v.charAt(at - 1))) return null;
        return new Object[]{at, v.substring(i, cur)};
    }

    private static List<PlayerInfo> mentionList(String prefix) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        LocalPlayer me = Minecraft.getInstance().player;
        List<PlayerInfo> out = new ArrayList<>();
        if (conn == null) return out;
        for (PlayerInfo p : conn.getOnlinePlayers()) {
            String n = p.getProfile().name();
            if (me != null && n.equals(me.getGameProfile().name())) continue;
            if (!n.toLowerCase().startsWith(prefix.toLowerCase())) continue;
            out.add(p);
        }
        // higher ChatDecor.lately first, then alphabetical
        out.sort(Comparator
                .<PlayerInfo>comparingInt(p -> -ChatDecor.lately(p.getProfile().name()))
                .thenComparing(p -> p.getProfile().name().toLowerCase()));
        return out.size() > 6 ? out.subList(0, 6) : out;
    }

    private static int[] mentionBox(ChatScreen screen, List<PlayerInfo> list, int at) {
        if (list.isEmpty()) return null;
        Font font = Minecraft.getInstance().font;
        EditBox input = ((ChatScreenAccessor) screen).ingamemessenger$input();
        int w = 0;
        for (PlayerInfo p : list) w = Math.max(w, font.width(p.getProfile().name()));
        w += 30;
        int x = Math.max(4, Math.min(input.getScreenX(at) - 6, screen.width - w - 4));
        int y = fieldY(screen.height) - barH() - 5 - list.size() * ROW - 6;
        return new int[]{x, y, w};
    }

    /** Draw the mention rows for the token being typed. */
    public static void renderMentions(GuiGraphicsExtractor g, ChatScreen screen, int mx, int my) {
        EditBox input = ((ChatScreenAccessor) screen).ingamemessenger$input();
        Object[] m = mentionAt(input);
        if (m == null) {
            mentionFor = "";
            return;
        }
        List<PlayerInfo> list = mentionList((String) m[1]);
        if (!m[1].equals(mentionFor)) { // new token: start from the top
            mentionFor = (String) m[1];
            mentionSel = 0;
        }
        int[] b = mentionBox(screen, list, (int) m[0]);
        if (b == null) return;
        mentionSel = Math.max(0, Math.min(mentionSel, list.size() - 1));
        Font font = Minecraft.getInstance().font;
        Gfx.push(g);
        Gfx.raise(g, 500f);
        glassBox(g, b[0], b[1], b[2], list.size() * ROW + 6);
        for (int i = 0; i < list.size(); i++) {
            int ry = b[1] + 3 + i * ROW;
            boolean over = mx >= b[0] && mx < b[0] + b[2] && my >= ry && my < ry + ROW;
            if (over) mentionSel = i;
            if (i == mentionSel) highlight(g, b[0] + 2, ry, b[2] - 4, ROW);
            PlayerInfo p = list.get(i);
            Faces.drawFace(g, p.getProfile().id(), p.getProfile().name(), b[0] + 6, ry + 2, 10, 1f);
            Gfx.text(g, font, p.getProfile().name(), b[0] + 21, ry + 3,
                    i == mentionSel ? 0xFFFFFFFF : 0xFFC8CCD8, false);
        }
        Gfx.pop(g);
    }

       private static void accept(ChatScreen screen, String name) {
        EditBox input = ((ChatScreenAccessor) screen).ingamemessenger$input();
        Object[] m = mentionAt(input);
        if (m == null) return;
        String v = input.getValue();
        int at = (int) m[0];
        int cur = Math.min(input.getCursorPosition(), v.length());
        // the token is replaced up to the cursor; the rest of the line is kept
        String nv = v.substring(0, at) + "@" + name + " " + v.substring(cur);
        input.setValue(nv);
        input.setCursorPosition(at + name.length() + 2);
        mentionFor = "\u0000"; // force a re-derive for the new token
    }

    /** Tab/Enter accept the highlighted mention. True if the key was ours. */
    public static boolean key(ChatScreen screen, int key) {
        EditBox input = ((ChatScreenAccessor) screen).ingamemessenger$input();
        Object[] m = mentionAt(input);
        if (m == null) return false;
        List<PlayerInfo> list = mentionList((String) m[1]);
        if (list.isEmpty()) return false;
        switch (key) {
            case 40, 43, 88 ->
                accept(screen, list.get(Math.max(0, Math.min(mentionSel, list.size() - 1))).getProfile().name());
            case 81 -> mentionSel = (mentionSel + 1) % list.size();
            case 82 -> mentionSel = (mentionSel - 1 + list.size()) % list.size();
            default -> { return false; }
        }
        return true;
    }

    /** Click on a mention row. True if the click was ours. */
    static boolean clickMention(ChatScreen screen, double mx, double my) {
        EditBox input = ((ChatScreenAccessor) screen).ingamemessenger$input();
        Object[] m = mentionAt(input);
        if (m == null) return false;
        List<PlayerInfo> list = mentionList((String) m[1]);
        int[] b = mentionBox(screen, list, (int) m[0]);
        if (b == null || mx < b[0] || mx >= b[0] + b[2]
                || my < b[1] + 3 || my >= b[1] + 3 + list.size() * ROW) return false;
        accept(screen, list.get((int) ((my - b[1] - 3) / ROW)).getProfile().name());
        return true;
    }

        /** Button released while recording: keep the take, unless released over
     *  the left half of the line or well above it (then it's discarded). */
    static boolean release(ChatScreen screen, double mx, double my) {
        if (!VoiceClient.recording()) return false;
        boolean cancel = mx < fieldX(screen.width) + fieldW(screen.width) / 2
                || my < fieldY(screen.height) - 30;
        VoiceClient.stop(!cancel);
        return true;
    }

        /** Vertical base: just over the chat panel. */
    public static int miniPlayerY(int sh) {
        ChatComponent chat = Minecraft.getInstance().gui.hud.getChat();
        int top = (int) ((sh - 40) + ChatMotion.shiftY()
                - ChatMotion.chatHeightPx(chat) * Compat.chatScale(chat));
        return Math.max(4, top - ChatInput.H - 6);
    }

    private static int mpX = -1, mpY;

    private static final int SPEED_W = 22; // speed chip width
    /** Draw the now-playing strip above the input line. */
    public static void miniPlayer(GuiGraphicsExtractor g, int x, int y, int mx, int my, boolean chatOpen) {
        String key = VoiceClient.nowKey();
        if (key == null) { mpX = -1; return; }
        Font font = Minecraft.getInstance().font;
        mpX = x; mpY = y;
        Gfx.push(g); Gfx.raise(g, 450f);
        // backlit glass like the other chat widgets
        Panel.round(g, x - 1, y - 1, MP_W + 2, MP_H + 2, 10, 0x30FFFFFF);
        Panel.round(g, x, y, MP_W, MP_H, 9, 0xEC161A23);
        // play / pause
        boolean playing = VoiceClient.playing(key);
        boolean overPlay = chatOpen && mx >= x && mx < x + 18 && my >= y && my < y + MP_H;
        Panel.round(g, x + 2, y + 2, 14, 14, 7, overPlay ? 0xFF9285FF : 0xFF7B68FF);
        Panel.drawIcon(g, playing ? "pause" : "play",
                x + (playing ? 5f : 5.5f), y + 5, 8f, 0xFFFFFFFF);
        // who + progress strip + time
        String who = VoiceClient.nowWho() == null ? "" : VoiceClient.nowWho();
        float p = VoiceClient.progress(key, VoiceClient.nowMs());
        int nameW = Math.min(60, font.width(who));
        Gfx.text(g, font, font.plainSubstrByWidth(who, 60),
                x + 21, y + 5, 0xFFF2F3F7, false);
        int bx = x + 21 + nameW + 6;
        int bw = MP_W - (bx - x) - 52 - SPEED_W;
        Panel.round(g, bx, y + 8, bw, 2, 1, 0x40FFFFFF);
        Panel.round(g, bx, y + 8, Math.max(2, Math.round(bw * p)), 2, 1, 0xFF9C8CFF);
        int secs = Math.round(VoiceClient.nowMs() / 1000f);
        int at = Math.round(secs * p);
        String t = at / 60 + ":" + (at % 60 < 10 ? "0" : "") + at % 60;
        Gfx.text(g, font, t, bx + bw + 5, y + 5, 0xFF9AA1B2, false);
        // speed chip
        int sx = x + MP_W - 17 - SPEED_W;
        boolean overSpeed = chatOpen && mx >= sx && mx < sx + SPEED_W && my >= y && my < y + MP_H;
        String sp = speedLabel();
        Panel.round(g, sx, y + 4, SPEED_W, 10, 5,
                overSpeed ? 0x40FFFFFF : (VoiceClient.speed() != 1f ? 0xFF5B4BD6 : 0x24FFFFFF));
        ChatDates.small(g, sp, sx + (SPEED_W - (float) Math.ceil(font.width(sp) * Panel.smallScale())) / 2f, y + 6.5f, 0xFFF2F3F7);
        // close
        boolean overX = chatOpen && mx >= x + MP_W - 15 && mx < x + MP_W && my >= y && my < y + MP_H;
        Gfx.text(g, font, "✕", x + MP_W - 12, y + 5, overX ? 0xFFFFFFFF : 0xFF8E95A6, false);
        Gfx.pop(g);
    }

    /** The chip label for the player's current rate. */
    private static String speedLabel() {
        int s = Prefs.voiceSpeed();
        return (s == 150 ? "1.5" : s == 200 ? "2" : "1") + "×";
    }

    private static boolean clickMiniPlayer(double mx, double my) {
        if (mpX < 0 || VoiceClient.nowKey() == null
                || my < mpY || my >= mpY + ChatInput.H
                || mx < mpX || mx >= mpX + MP_W) return false;
        int sx = mpX + MP_W - 17 - SPEED_W;
        if (mx >= sx && mx < sx + SPEED_W) VoiceClient.cycleSpeed();
        else if (mx >= mpX + MP_W - 15) VoiceClient.close();
        else if (mx >= mpX + ChatInput.H) { } // dead zone (the bar area)
        else VoiceClient.toggle(VoiceClient.nowKey());
        return true;
    }

        /** Click on any of our mini-widgets (tabs / button). True if consumed. */
    static boolean click(ChatScreen screen, double mx, double my) {
        if (clickMiniPlayer(mx, my)) return true;
        if (overBarClose(mx, my, screen.width, screen.height)) {
            if (editId >= 0) { editId = -1;
                ((ChatScreenAccessor) screen).ingamemessenger$input().setValue(""); }
            replyTo = -1;
            return true;
        }
        if (clickClose(mx, my)) return true;
        if (clickSearch(screen, mx, my)) return true; // before the tab column
        if (clickTray(screen.width, screen.height, mx, my)) return true;
        if (attachOpen) {
            attachOpen = false;
            if (overPin(mx, my, screen.width, screen.height)) return true; // toggles closed
            int[] r = attachRect(screen.width, screen.height);
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3])
                attachClick(screen, mx, my, r);
            return true; // a click anywhere closes the menu
        }
        if (overPin(mx, my, screen.width, screen.height)) {
            attachOpen = true;
            shots = Images.enabled ? Images.shots(8) : List.of();
            return true;
        }
        if (overSend(mx, my, screen.width, screen.height)) {
            boolean blank = ((ChatScreenAccessor) screen).ingamemessenger$input()
                .getValue().isBlank();
            if (blank && Images.atts.isEmpty() && VoiceClient.available())
                VoiceClient.start();
            else if (!blank || !Images.atts.isEmpty())
                sendLine(screen); // any pending attachment goes with the send
            return true;
        }
        return false;
    }
}
