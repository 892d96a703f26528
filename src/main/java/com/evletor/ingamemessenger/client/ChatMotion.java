/*
 * Holds the shared static state of the chat overlay: scroll position, an eased vertical shift of
 * the message tail, and an eased background shade that follows whether the chat or image viewer is
 * open. tickShiftY and drawShade are meant to run every frame, and each keeps its own timestamp so
 * its easing is independent of frame rate. The geometry methods chatHeightPx and chatTopY read
 * shiftYNow, so they reflect whatever the last tickShiftY produced. keepScrollOnce and
 * takeKeepScroll form a one-shot flag that is cleared when it is read.
 */
package com.evletor.ingamemessenger.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;

/** Качение чата, окно просмотра и общая геометрия облака. {@see ChatUi} */
final class ChatMotion {
    private ChatMotion() {}

    static float scrollPos;
    static float scrollTarget;
    // Доля лишней строки при прокрутке: 0 — у самого низа.
    static float scrollFrac;
    static int scrollApplied = -1;
    static long lastFrameMs;
    static float shiftYNow;     // сглаженный сдвиг хвоста
    private static long shiftYMs;
    static int newestGap = 6;    // разрыв от нижнего края, в немасштабированных px
    private static boolean keepScroll;
    static GuiMessageTag newest;
    static float newestAlpha = 1f;
    
    // ширина боковой полосы
    static final int SIDEBAR = 28;
    static float slide;
    static float shade;          // плавное затенение фона
    private static long shadeMs;

    public static void scrollBy(double lines) {
        // Only the target moves here; scrollPos is left unchanged by this class.
        scrollTarget += (float) lines;
    }

    public static double scaleMul() {
        // Converts the percent preference to a multiplier, e.g. 150 gives 1.5.
        return Prefs.chatScale() / 100.0;
    }

    public static float shiftX(ChatComponent chat) {
        // The chat argument is unused; the offset grows with the shade, from 0 when closed to 36
        // px when fully open.
        return (SIDEBAR + 8) * shade;
    }

    public static void tickShiftY(ChatComponent chat) {
        // The target starts at 0 when newestGap is 6 and the scale is 1, and becomes more negative
        // (the tail moves up) for the typing row and the input bar.
        Minecraft mc = Minecraft.getInstance();
        // целевой сдвиг: разрыв снизу, строка «печатает…» и поле ввода
        float target = (6f - newestGap * (float) Compat.chatScale(chat))
            - (Typing.showing() ? Faces.TYPING_ROW : 0f)
            - (chatOpen(mc) ? ChatInput.barH() : 0);

        long now = System.currentTimeMillis();
        // The first call uses dt = 1 s, so 1-exp(-20) is about 1 and the shift effectively snaps;
        // later gaps are capped at 0.1 s so a stall cannot cause a jump. At 60 fps, dt ≈ 0.0167
        // closes about 28% of the remaining distance per frame.
        float dt = shiftYMs == 0 ? 1f : Math.min(0.1f, (now - shiftYMs) / 1000f);
        shiftYMs = now;
        shiftYNow += (target - shiftYNow) * (1 - (float) Math.exp(-dt * 20f));
        // Snaps once within 0.05 so the value settles exactly instead of approaching the target
        // forever.
        if (Math.abs(target - shiftYNow) < 0.05f) shiftYNow = target;
    }

    public static float shiftY() {
        return shiftYNow;
    }

    // ширина чата с учётом свободного места на экране
    public static int clampWidth(int w) {
        // Example: screen 400 gives room 312, so w = 500 becomes 312; screen 200 gives room 112,
        // but the result never drops below min(w, 160), so it is 160.
        int room = Minecraft.getInstance().getWindow().getGuiScaledWidth() - SIDEBAR - 60;
        return Math.min(w, Math.max(room, Math.min(w, 160)));
    }

    // Дробный лишний ряд экрана при прокрутке
    public static int extraLines() {
        return scrollFrac > 0.001f ? 1 : 0;
    }

    // открыт ли просмотр изображения
    public static boolean viewing() {
        return Minecraft.getInstance().gui.screen() instanceof ImageViewScreen;
    }

    static void keepScrollOnce() {
        keepScroll = true;
    }

    public static boolean takeKeepScroll() {
        boolean k = keepScroll;
        keepScroll = false;
        return k;
    }

    static boolean chatOpen(Minecraft mc) {
        // В просмотре сдвигаем то же, что и в чате
        return mc.gui.screen() instanceof ChatScreen || mc.gui.screen() instanceof ImageViewScreen;
    }

    public static int chatHeightPx(ChatComponent chat) {
        Minecraft mc = Minecraft.getInstance();
        // Spacing 0 gives 9 px; spacing 0.5 gives 13 (13.5 truncated).
        int lineH = (int) (9.0 * (mc.options.chatLineSpacing().get() + 1.0));
        double scale = Compat.chatScale(chat);
        // Scale is floored at 0.1 to avoid dividing by zero, and either branch returns at least
        // two lines.
        if (chatOpen(mc)) {
            // открытый чат занимает всю высоту экрана над полем ввода
            return Math.max(lineH * 2,
                (int) ((mc.getWindow().getGuiScaledHeight() - 40 + shiftYNow - 14f) / Math.max(0.1, scale)));
        }
        // Closed chat: preference rows times line height, capped by the screen. E.g. 10 rows × 9 =
        // 90 against a 240-high screen at scale 1 (room 180) gives 90.
        int want = Prefs.chatHeight() * lineH;
        int room = (int) ((mc.getWindow().getGuiScaledHeight() - 60) / Math.max(0.1, scale));
        return Math.max(lineH * 2, Math.min(want, room));
    }

    static float openness() {
        return shade;
    }

    static float chatTopY() {
        Minecraft mc = Minecraft.getInstance();
        ChatComponent chat = mc.gui.hud.getChat();
        // The bottom edge sits 40 px above the screen bottom plus the current shift; the scaled
        // chat height is subtracted from it.
        return mc.getWindow().getGuiScaledHeight() - 40 + shiftYNow
            - chatHeightPx(chat) * (float) Compat.chatScale(chat);
    }

    static int clipTop = -1, clipBottom = -1;

    public static void hiddenForSearch(GuiGraphicsExtractor g, ChatComponent chat) {
        // No messages are drawn, so ChatUi hit regions are cleared as well.
        drawShade(g, chat);   // только затенение, без сообщений
        ChatUi.clearHits();
    }

    public static void drawShade(GuiGraphicsExtractor g, ChatComponent chat) {
        Minecraft mc = Minecraft.getInstance();
        boolean open = chatOpen(mc);

        long now = System.currentTimeMillis();
        float dt = shadeMs == 0 ? 1f : Math.min(0.1f, (now - shadeMs) / 1000f);
        shadeMs = now;
        // Eases toward 1 when open and 0 when closed, at rate 12, which is slower than the shift's
        // rate of 20.
        shade += ((open ? 1f : 0f) - shade) * (1 - (float) Math.exp(-dt * 12f));

        // The timestamp and shade are already updated, so easing continues even while nothing is
        // drawn.
        if (shade < 0.01f) return;
        float sw = g.guiWidth(), sh = g.guiHeight();
        float w = Math.min(sw, Compat.chatWidth(chat) + 4 + 29 + 90);
        // At shade 1 the alphas are 160 and 80; at 0.5 they are 80 and 40.
        int a1 = Math.round(160 * shade);
        int a2 = Math.round(80 * shade);
        // три точки градиента: плотно -> полупрозрачно -> прозрачно
        float[] xs = {0, w * 0.55f, w};
        int[] as = {a1, a2, 0};
        float[] xy = new float[16];
        int[] col = new int[8];
        // Two quads: [0, 0.55w] fades a1 to a2, and [0.55w, w] fades a2 to 0. Each quad has four
        // x,y corners; the two left vertices take the left alpha and the two right take the right,
        // with RGB left at zero.
        for (int i = 0; i < 2; i++) {
            float l = xs[i], r = xs[i + 1];
            int al = as[i], ar = as[i + 1];
            float[] quad = {l, 0, l, sh, r, sh, r, 0};
            System.arraycopy(quad, 0, xy, i * 8, 8);
            int leftArgb = al << 24;
            col[i * 4] = leftArgb;
            col[i * 4 + 1] = leftArgb;
            int rightArgb = ar << 24;
            col[i * 4 + 2] = rightArgb;
            col[i * 4 + 3] = rightArgb;
        }
        Gfx.shade(g, xy, col);
    }
}
