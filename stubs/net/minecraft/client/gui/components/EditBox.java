// Stand-in for Minecraft's EditBox: a one-line text field with its text, cursor and the first shown
// character; typing, Backspace, Delete, arrows, Home and End edit it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursorPos;
    private int displayPos;
    private int maxLength = 32;
    private boolean bordered = true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
    }

    public void insertText(String text) {
        String v = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        // A too-long insert is dropped whole here; the game strips characters not allowed in chat
        // and then inserts as much as still fits.
        if (v.length() > maxLength) return;
        value = v;
        setCursorPosition(cursorPos + text.length());
    }

    public int getCursorPosition() { return cursorPos; }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(pos, value.length()));
        displayPos = Math.min(displayPos, cursorPos);
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > getInnerWidth()) displayPos++;
    }

    /**
     * select is ignored; in the game, true extends the selection to the end.
     */
    public void moveCursorToEnd(boolean select) { setCursorPosition(value.length()); }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) setValue(value);
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public int getInnerWidth() { return bordered ? width - 8 : width; }

    /** The screen x of the character at index in the shown part of the text. */
    public int getScreenX(int index) {
        int i = Math.max(displayPos, Math.min(index, value.length()));
        return getX() + (bordered ? 4 : 0) + font.width(value.substring(displayPos, i));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !visible) return false;
        // No selection, word jumps or clipboard keys here, unlike the game's box.
        switch (event.key()) {
            case 42 -> { if (cursorPos > 0) { value = value.substring(0, cursorPos - 1) + value.substring(cursorPos); setCursorPosition(cursorPos - 1); } }
            case 76 -> { if (cursorPos < value.length()) value = value.substring(0, cursorPos) + value.substring(cursorPos + 1); }
            case 79 -> setCursorPosition(cursorPos + 1);
            case 80 -> setCursorPosition(cursorPos - 1);
            case 74 -> setCursorPosition(0);
            case 77 -> moveCursorToEnd(false);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // The game also refuses characters not allowed in chat, such as the section sign, and any
        // typing when the box is set not editable.
        if (!isFocused() || !visible || Character.isISOControl(event.codepoint())) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        int tx = getX() + (bordered ? 4 : 0), ty = getY() + (bordered ? (height - 8) / 2 : 0);
        if (value.isEmpty() && hint != null && !isFocused()) g.text(font, hint, tx, ty, -1, true);
        else g.text(font, font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth()), tx, ty, -1, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {}
}
