// Stand-in for Minecraft's ChatComponent: the chat's messages (newest first) and their wrapped lines;
// it draws the lines that fit, the recent ones only unless the chat is open.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;

public class ChatComponent {
    /** Whether the chat is drawn as the open chat screen's (foreground) or over the game. */
    public enum DisplayMode {
        BACKGROUND(false), FOREGROUND(true);

        public final boolean foreground;

        DisplayMode(boolean foreground) { this.foreground = foreground; }
    }

    private final Minecraft minecraft;
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component content, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        GuiMessage m = new GuiMessage(minecraft.gui.getGuiTicks(), content, signature, tag);
        // Nothing is ever dropped here; the game keeps at most 100 messages.
        allMessages.add(0, m);
        addLines(m);
    }

    private void addLines(GuiMessage m) {
        List<FormattedCharSequence> lines = minecraft.font.split(m.content(), getWidth());
        for (int i = 0; i < lines.size(); i++)
            trimmedMessages.add(0, new GuiMessage.Line(m.addedTime(), lines.get(i), m.tag(), i == lines.size() - 1));
    }

    public void clearMessages(boolean clearSentHistory) {
        allMessages.clear();
        trimmedMessages.clear();
        chatScrollbarPos = 0;
    }

    /** Wraps every message again, for a changed width or scale. */
    public void rescaleChat() {
        trimmedMessages.clear();
        for (int i = allMessages.size() - 1; i >= 0; i--) addLines(allMessages.get(i));
    }

    public boolean isChatFocused() { return minecraft.gui.screen() instanceof ChatScreen; }

    /**
     * Fixed here; the game reads the chat scale setting.
     */
    public double getScale() { return 1.0; }

    /**
     * Fixed here; the game derives it from the chat width setting.
     */
    public int getWidth() { return 320; }

    public int getHeight() { return isChatFocused() ? 180 : 90; }

    public void extractRenderState(GuiGraphicsExtractor g, Font font, int ticks, int mx, int my, DisplayMode mode,
            boolean cursor) {
        int y = g.guiHeight() - 40, shown = getHeight() / 9;
        for (int i = chatScrollbarPos; i < trimmedMessages.size() && i < chatScrollbarPos + shown; i++) {
            GuiMessage.Line line = trimmedMessages.get(i);
            // A line vanishes at once after 200 ticks here, and opacity and line spacing are
            // ignored; the game fades lines out near the end.
            if (!mode.foreground && ticks - line.addedTime() >= 200) break;
            y -= 9;
            g.text(font, line.content(), 4, y, -1, true);
        }
    }
}
