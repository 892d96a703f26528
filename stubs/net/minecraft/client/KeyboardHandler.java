// Stand-in for Minecraft's KeyboardHandler: the clipboard, and the keys the stand-in game presses:
// to the open screen (after Fabric API's allow event) or, in game, to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;
    final Set<Integer> held = new HashSet<>();
    /**
     * The clipboard is a field here, starting empty, unlike Minecraft's, which reads and writes
     * the system clipboard.
     */
    private String clipboard = "";

    KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text; }

    public void keyPress(KeyEvent event) {
        held.add(event.key());
        Screen s = minecraft.gui.screen();
        if (s == null) KeyMapping.set(new InputConstants.Key(InputConstants.Type.SCANCODE, event.key()), true);
        else if (ScreenKeyboardEvents.allowKeyPress(s).invoker().allowKeyPress(s, event)) s.keyPressed(event);
    }

    public void keyRelease(KeyEvent event) {
        held.remove(event.key());
        KeyMapping.set(new InputConstants.Key(InputConstants.Type.SCANCODE, event.key()), false);
        Screen s = minecraft.gui.screen();
        if (s != null) s.keyReleased(event);
    }

    public void charTyped(CharacterEvent event) {
        Screen s = minecraft.gui.screen();
        if (s != null) s.charTyped(event);
    }
}
