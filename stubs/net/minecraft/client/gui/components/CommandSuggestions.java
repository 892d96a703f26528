// Stand-in for Minecraft's CommandSuggestions: under the chat line, Tab lists the online players whose
// names start with the word at the cursor, and a second Tab puts the first one in; the usage lines of
// a command are drawn from commandUsage (the stand-in fills none).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.util.FormattedCharSequence;

public class CommandSuggestions {
    private final Minecraft minecraft;
    private final Screen screen;
    private final EditBox input;
    private final Font font;
    private final boolean commandsOnly;
    final boolean anchorToBottom;
    private final List<FormattedCharSequence> commandUsage = new ArrayList<>();
    private int commandUsagePosition;
    private int commandUsageWidth;
    private List<String> suggestions = List.of();
    private int suggestionsY;

    public CommandSuggestions(Minecraft minecraft, Screen screen, EditBox input, Font font, boolean commandsOnly,
            boolean anchorToBottom) {
        this.minecraft = minecraft;
        this.screen = screen;
        this.input = input;
        this.font = font;
        this.commandsOnly = commandsOnly;
        this.anchorToBottom = anchorToBottom;
    }

    /** The line changed: the listed names no longer apply. */
    public void updateCommandInfo() {
        // The game reparses the line here and may request new suggestions; this stub only drops
        // the listed names.
        suggestions = List.of();
    }

    private String word() {
        String before = input.getValue().substring(0, input.getCursorPosition());
        return before.substring(before.lastIndexOf(' ') + 1);
    }

    public void showSuggestions(boolean narrate) {
        List<String> names = new ArrayList<>();
        // The game gets completions from the command tree and the server; this stub only matches
        // online player names, whatever commandsOnly says.
        if (minecraft.getConnection() != null)
            for (PlayerInfo p : minecraft.getConnection().getOnlinePlayers())
                if (p.getProfile().name().toLowerCase().startsWith(word().toLowerCase())) names.add(p.getProfile().name());
        suggestions = names;
        suggestionsY = anchorToBottom ? screen.height - 12 - names.size() * 10 : 72;
    }

    public boolean keyPressed(KeyEvent event) {
        if (event.key() != 43) return false;
        if (suggestions.isEmpty()) showSuggestions(true);
        else {
            int at = input.getCursorPosition() - word().length();
            String v = input.getValue();
            input.setValue(v.substring(0, at) + suggestions.get(0) + v.substring(input.getCursorPosition()));
            suggestions = List.of();
        }
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my) {
        for (int i = 0; i < suggestions.size(); i++) g.text(font, suggestions.get(i), input.getX(), suggestionsY + i * 10, -1, true);
        extractUsage(g);
    }

    public void extractUsage(GuiGraphicsExtractor g) {
        for (int i = 0; i < commandUsage.size(); i++)
            g.text(font, commandUsage.get(i), commandUsagePosition, screen.height - 26 - i * 10, -1, true);
    }
}
