// Stand-in for the HUD of Minecraft's Gui: the chat and the overlay (action bar) message.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Hud {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private Component overlayMessage;
    private int overlayTime;

    Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent getChat() { return chat; }

    /** Shown above the hotbar for three seconds. */
    public void setOverlayMessage(Component message, boolean animate) {
        // The animate flag is ignored here; the game uses it to cycle the message's colour.
        overlayMessage = message;
        overlayTime = 60;
    }

    void tick() {
        if (overlayTime > 0) overlayTime--;
    }

    void extractRenderState(GuiGraphicsExtractor g, int ticks, int mx, int my) {
        chat.extractRenderState(g, minecraft.font, ticks, mx, my,
                chat.isChatFocused() ? ChatComponent.DisplayMode.FOREGROUND : ChatComponent.DisplayMode.BACKGROUND, false);
        if (overlayTime > 0)
            g.text(minecraft.font, overlayMessage, (g.guiWidth() - minecraft.font.width(overlayMessage)) / 2, g.guiHeight() - 68, -1, true);
    }
}
