// Stand-in for Minecraft's Screen: a full-window view with its controls; it hands clicks, keys and
// typed characters to them and draws them. init(Minecraft, int, int) is where the game opens it,
// with Fabric API's screen events around it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        ScreenEvents.reset(this);
        rebuildWidgets();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {}

    protected void rebuildWidgets() {
        children.clear();
        focused = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    protected void setInitialFocus(AbstractWidget widget) { setFocused(widget); }

    public void tick() {}

    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {}

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        for (AbstractWidget w : children) w.extractRenderState(g, mx, my, pt);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget w : new ArrayList<>(children))
            if (w.mouseClicked(event, doubleClick)) {
                setFocused(w);
                return true;
            }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return focused != null && focused.mouseReleased(event);
    }

    /**
     * Scrolling never reaches a control in this stub; Minecraft's Screen hands it to the control
     * under the pointer.
     */
    public boolean mouseScrolled(double mx, double my, double dx, double dy) { return false; }

    /** Escape closes the screen; other keys go to the focused control. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 41) {
            onClose();
            return true;
        }
        // Unlike Minecraft's Screen, this stub gives Tab and the arrow keys no focus moves; they
        // only reach the focused control.
        return focused != null && focused.keyPressed(event);
    }

    /**
     * Key releases are dropped here, while Minecraft's Screen passes them to the focused control.
     */
    public boolean keyReleased(KeyEvent event) { return false; }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    public boolean isPauseScreen() { return true; }

    public void onClose() { minecraft.gui.setScreen(null); }

    public void removed() {}

    /** A clicked chat text's command is sent as the player's command; the other kinds do nothing here. */
    private static void defaultHandleGameClickEvent(ClickEvent event, Minecraft minecraft, Screen parent) {
        // Minecraft's handler also acts on the other kinds, for example opening a link or copying
        // text to the clipboard.
        if (event instanceof ClickEvent.RunCommand run && minecraft.getConnection() != null)
            minecraft.getConnection().sendCommand(run.command().startsWith("/") ? run.command().substring(1) : run.command());
    }
}
