// Stand-in for Minecraft's ChatScreen: the chat line; Enter sends it (a /command or a chat message)
// and closes the screen, Tab asks for name suggestions.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox input;
    private CommandSuggestions commandSuggestions;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setValue(initial);
        addRenderableWidget(input);
        commandSuggestions = new CommandSuggestions(minecraft, this, input, font, false, true);
        setInitialFocus(input);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (commandSuggestions.keyPressed(event) || super.keyPressed(event)) return true;
        if (event.key() != 40 && event.key() != 88) return false;
        handleChatInput(input.getValue(), true);
        if (minecraft.gui.screen() == this) minecraft.gui.setScreen(null);
        return true;
    }

    /** Sends the line: a leading "/" makes it a command; an empty line sends nothing. */
    public void handleChatInput(String message, boolean addToHistory) {
        // addToHistory is ignored in this stub, unlike Minecraft, where it adds the line to the
        // recent messages that Up and Down recall.
        message = message.strip();
        if (message.isEmpty() || minecraft.getConnection() == null) return;
        if (message.startsWith("/")) minecraft.getConnection().sendCommand(message.substring(1));
        else minecraft.getConnection().sendChat(message);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        commandSuggestions.extractRenderState(g, mx, my);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
