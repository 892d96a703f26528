// Stand-in for Minecraft's KeyEvent: a key press or release as the screens get it. key is the SDL
// scancode (Enter 40, Backspace 42, A..Z 4..29), keycode the key's character code, modifiers the
// held modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) implements InputWithModifiers {
}
