/*
 * Draws a voice note player. A round button shows pause, animated dots or play depending on
 * VoiceClient state. Next to it is a 32-bar waveform lit up to the playback progress, or a "gone"
 * label instead. The duration follows in M:SS, and the whole player area is registered as a click
 * zone via ChatUi.voice.
 */
package com.evletor.ingamemessenger.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Плеер голосовой заметки под облаком. {@see ChatUi} */
final class ChatVoiceNotes {
    private ChatVoiceNotes() {}
    
    record VoiceInfo(String key, int ms, byte[] wave) {}
    
    // размеры плеера голосовой заметки
    static final int VOICE_BARS = 32, VOICE_W = 148;

    static void drawVoice(GuiGraphicsExtractor g, VoiceInfo v, String who, int x, int y, float a) {
        Font font = Minecraft.getInstance().font;
        boolean playing = VoiceClient.playing(v.key());
        boolean gone = VoiceClient.gone(v.key());
        // кнопка-значок
        int s = 17, by = y + 1;
        Panel.round(g, x, by, s, s, s / 2, (int) (a * 255) << 24
            | (gone ? 0x4A4F5C : 0x7B68FF));
        int col = (int) (a * 255) << 24 | 0xFFFFFF;
        int cx = x + s / 2, cy = by + s / 2;
        if (playing) {
            Panel.drawIcon(g, "pause", x + 4, by + 4, s - 8, col);
        } else if (VoiceClient.loading(v.key())) {
            // Phase steps 0, 1, 2 every 250 ms, highlighting one dot at a time.
            int ph = (int) ((System.currentTimeMillis() / 250) % 3);
            for (int i = 0; i < 3; i++) g.fill(cx - 4 + i * 3, cy, cx - 3 + i * 3,
                cy + 1, i == ph ? col : (int) (a * 128) << 24 | 0xFFFFFF);
        } else {
            Panel.drawIcon(g, "play", x + 4.5f, by + 4, s - 8, col);
        }
        int wx = x + s + 4;
        if (gone) {
            ChatDates.smallText(g,
                net.minecraft.network.chat.Component.translatable("ingamemessenger.voice.gone").getString(),
                wx, by + 6, (int) (a * 192) << 24 | 0x8E95A6);
        } else {
            float played = VoiceClient.progress(v.key(), v.ms());
            for (int i = 0; i < VOICE_BARS; i++) {
                // Samples are split into 32 slices, and each bar uses its slice's peak. `to` is at
                // least from+1 so short waves repeat samples; an empty wave yields peak 0 and a 2
                // px bar.
                int from = i * v.wave().length / VOICE_BARS;
                int to = Math.max(from + 1, (i + 1) * v.wave().length / VOICE_BARS);
                int peak = 0;
                for (int k = from; k < to && k < v.wave().length; k++) peak = Math.max(peak, v.wave()[k] & 0xFF);
                // Bar height ranges from 2 to 14 px.
                int h = 2 + Math.round(peak / 255f * 12f);
                // A bar lights when its centre fraction is within the played fraction.
                boolean lit = (i + 0.5f) / VOICE_BARS <= played;
                int c = lit ? ((int) (a * 255) << 24 | 0xFFFFFF) : ((int) (a * 112) << 24 | 0xC8CCD8);
                g.fill(wx + i * 3, cy - h / 2, wx + i * 3 + 2, cy - h / 2 + h, c);
            }
        }
        // длительность после волны, М:СС
        int secs = Math.round(v.ms() / 1000f);
        // 65400 ms rounds to 65 s and shows "1:05".
        String len = (secs / 60) + ":" + (secs % 60 < 10 ? "0" : "") + (secs % 60);
        Gfx.text(g, font, len, wx + VOICE_BARS * 3 + 6, cy - 4,
            (int) (a * 255) << 24 | 0xB8BECC, false);
        // зона клика по всему плееру
        ChatUi.voice(v.key(), who, v.ms(), x, by, VOICE_W, s);
    }
}
