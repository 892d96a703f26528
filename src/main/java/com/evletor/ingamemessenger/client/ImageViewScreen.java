package com.evletor.ingamemessenger.client;

import com.evletor.ingamemessenger.mixin.ChatComponentAccessor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * One picture, opened from a chat card: the card zooms out of place onto the
 * centre over a darkening curtain, a sender line appears on top, and the same
 * card slides and shrinks back to where it came from on close.  A web link
 * gets a bottom-centre button that opens it; a click anywhere else returns to
 * chat, with the scroll put back where the player left it.
 */
final class ImageViewScreen extends BaseScreen {
    private static final long OPEN_MS = 220, CLOSE_MS = 170;

    private final Screen back;
    private final Library.Sticker pic;
    private final String who;
    private final int chatScroll;
    private final float fromX, fromY, fromW, fromH;
    private final long opened = System.currentTimeMillis();
    private long closing = -1;

    ImageViewScreen(Screen back, Library.Sticker pic, String who, int chatScroll,
                    float fromX, float fromY, float fromW, float fromH) {
        super(Component.translatable("ingamemessenger.image.word"));
        this.back = back;
        this.pic = pic;
        this.who = who;
        this.chatScroll = chatScroll;
        this.fromX = fromX;
        this.fromY = fromY;
        // The card size divides the zoom scale below, so a zero-width or zero-height card is
        // raised to 1 to keep the start scale finite.
        this.fromW = Math.max(1, fromW);
        this.fromH = Math.max(1, fromH);
    }

    private boolean web() {
        return pic.id().startsWith("https://");
    }

    /** The link button: x, y, w, h. */
    private int[] linkBox() {
        var s = Component.translatable("ingamemessenger.image.open");
        int w = font.width(s) + 16;
        return new int[] {(width - w) / 2, height - 22, w, 14};
    }

    /** 0 at the chat card, 1 at screen centre. */
    private float shown() {
        long now = System.currentTimeMillis();
        if (closing >= 0) {
            // ease-in-out on the way back
            float t = 1 - Math.min(1, (now - closing) / (float) CLOSE_MS);
            return t * t * (3 - 2 * t);
        }
        float t = Math.min(1, (now - opened) / (float) OPEN_MS);
        // Ease-out cubic: fast at first, settling at 1. At 110 ms of 220, t is 0.5 and the value
        // is 1 - 0.125 = 0.875.
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    @Override
    protected void drawBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // a dark curtain that fades with the zoom
        int alpha = Math.round(shown() * 224);
        // The alpha goes into the top byte of an ARGB colour. At full zoom that is 224 << 24, most
        // of the way to opaque.
        g.fill(0, 0, width, height, (alpha << 24) | 0x0B0D12);
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Once the close animation has run its full length, the previous screen comes back instead
        // of drawing another frame.
        if (closing >= 0 && System.currentTimeMillis() - closing >= CLOSE_MS) {
            back();
            return;
        }
        drawScreen(g, mx, my, pt);

        float t = shown();
        int boxW = width - 40, boxH = height - 60;
        // Fit scale for the box left after margins: the smaller ratio keeps the whole picture
        // visible without changing its aspect.
        float k = Math.min(boxW / (float) pic.w(), boxH / (float) pic.h());
        int w = Math.max(1, Math.round(pic.w() * k)), h = Math.max(1, Math.round(pic.h() * k));
        int x = (width - w) / 2, y = 26 + (boxH - h) / 2;

        // the card grows out of itself: smallest when it exactly fits the chat
        // row, full size in the middle
        float s0 = Math.max(fromW / w, fromH / h);
        float s = s0 + (1 - s0) * t;
        // The centre moves in a straight line from the card's centre to the screen's centre as t
        // goes from 0 to 1.
        float cx = fromX + fromW / 2 + (x + w / 2f - fromX - fromW / 2) * t;
        float cy = fromY + fromH / 2 + (y + h / 2f - fromY - fromH / 2) * t;

        Gfx.push(g);
        Gfx.move(g, cx, cy);
        Gfx.scale(g, s, s);
        // The picture is drawn around its own centre, so scaling keeps it centred on (cx, cy).
        Gfx.move(g, -w / 2f, -h / 2f);
        if (Library.failed(pic)) {
            Gfx.centeredText(g, font, Component.translatable("ingamemessenger.image.gone"),
                    w / 2, h / 2 - 4, 0xFF8E95A6);
        } else {
            // The corner radius is divided by the scale so the corners look the same size on
            // screen at any zoom. The 0.15 floor caps the radius at about 53 when the card starts
            // very small.
            Library.drawRounded(g, pic, 0, 0, w, h, 8f / Math.max(0.15f, s), 1f);
        }
        Gfx.pop(g);

        // the chrome arrives a beat after the curtain it sits on
        int textA = Math.round(Math.max(0, t * 2 - 1) * 255);
        // Below this alpha the text would be almost invisible, so it is not drawn at all.
        if (textA > 8) {
            if (who != null)
                Gfx.text(g, font, who, 12, 9, (textA << 24) | ChatDecor.colorOf(who), false);
            var close = Component.translatable("ingamemessenger.image.close");
            Gfx.text(g, font, close, width - 12 - font.width(close), 9,
                    (textA << 24) | 0x8E95A6, false);

            if (web()) {
                int[] b = linkBox();
                boolean hover = mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3];
                Panel.round(g, b[0], b[1], b[2], b[3], 6,
                        Math.round(textA * (hover ? 1f : 0.75f)) << 24 | (hover ? 0x5B4BD6 : 0x262B38));
                Gfx.centeredText(g, font, Component.translatable("ingamemessenger.image.open"),
                        width / 2, b[1] + 3, (textA << 24) | 0xF2F3F7);
            }
        }
    }

    @Override
    protected boolean click(double mx, double my, int btn) {
        // Clicks during the close animation are swallowed so the closing start time isn't reset
        // and the link can't open.
        if (closing >= 0) return true;
        if (web()) {
            int[] b = linkBox();
            if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) {
                Compat.openUri(pic.id());
                return true;
            }
        }
        onClose();
        return true;
    }

    @Override
    public void onClose() {
        // Only the first close starts the clock. A repeated Escape or click would otherwise
        // restart the shrink.
        if (closing < 0) closing = System.currentTimeMillis();
    }

    private void back() {
        minecraft.gui.setScreen(back);
        ((ChatComponentAccessor) minecraft.gui.hud.getChat()).ingamemessenger$setScroll(chatScroll);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
