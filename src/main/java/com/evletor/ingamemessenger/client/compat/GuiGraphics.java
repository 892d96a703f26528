package com.evletor.ingamemessenger.client.compat;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5481;
import net.minecraft.class_757;

/**
 * GuiGraphics-style drawing API built on top of a PoseStack, so the UI can
 * draw through one interface.
 */
public final class GuiGraphics {
    private final class_4587 pose;

    public GuiGraphics(class_4587 pose) {
        this.pose = pose;
    }

    public class_4587 pose() {
        return this.pose;
    }

    /** Width of the window in scaled gui units. */
    public int guiWidth() {
        return class_310.method_1551().method_22683().method_4486();
    }

    /** Height of the window in scaled gui units. */
    public int guiHeight() {
        return class_310.method_1551().method_22683().method_4502();
    }

    /** Nothing is buffered here; kept so callers stay uniform. */
    public void flush() {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        class_332.method_25294(this.pose, x1, y1, x2, y2, color);
    }

    public int drawString(class_327 font, String text, int x, int y, int color, boolean shadow) {
        // Returns what the font call returns for the chosen variant; shadow and plain text use
        // separate calls.
        return shadow ? font.method_1720(this.pose, text, x, y, color)
                : font.method_1729(this.pose, text, x, y, color);
    }

    public int drawString(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return shadow ? font.method_30881(this.pose, text, x, y, color)
                : font.method_30883(this.pose, text, x, y, color);
    }

    public int drawString(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        return shadow ? font.method_27517(this.pose, text, x, y, color)
                : font.method_27528(this.pose, text, x, y, color);
    }

    /** Draws the text with a shadow. */
    public int drawString(class_327 font, class_5481 text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public void setColor(float r, float g, float b, float a) {
        // The colour is global render state and tints every later draw until it is reset, usually
        // to 1, 1, 1, 1.
        RenderSystem.setShaderColor(r, g, b, a);
    }

    /**
     * Draws the {@code uw x vh} region at ({@code u}, {@code v}) of a
     * {@code texW x texH} texture, stretched into a {@code w x h} box at
     * ({@code x}, {@code y}).
     */
    public void blit(class_2960 tex, int x, int y, int w, int h,
                     float u, float v, int uw, int vh, int texW, int texH) {
        // Shader and texture are set before the draw call, because the blit reads whatever is
        // currently bound.
        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.setShaderTexture(0, tex);
        class_332.method_25293(this.pose, x, y, w, h, u, v, uw, vh, texW, texH);
    }

    /**
     * Scissor needs framebuffer pixels while widget coordinates are scaled gui
     * units: scale by the window's gui scale, and flip y because the
     * framebuffer origin is the bottom edge.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        class_1041 window = class_310.method_1551().method_22683();
        double scale = window.method_4495();
        RenderSystem.enableScissor(
                (int) (x0 * scale),
                (int) (window.method_4506() - y1 * scale),
                Math.max(0, (int) ((x1 - x0) * scale)),
                Math.max(0, (int) ((y1 - y0) * scale)));
    }

    public void disableScissor() {
        RenderSystem.disableScissor();
    }

    /**
     * Renders an item at (x, y). The item renderer draws from the model-view
     * stack rather than this pose, so the pose's matrix is pushed onto that
     * stack for the duration of the call.
     */
    public void renderItem(class_1799 stack, int x, int y) {
        class_4587 modelView = RenderSystem.getModelViewStack();
        // Push before multiplying so the pop below restores the model-view matrix exactly; every
        // push here must be matched by the pop.
        modelView.method_22903();
        modelView.method_34425(this.pose.method_23760().method_23761());
        // The multiplied matrix only reaches the shader after it is applied, so this must run
        // before the item is drawn.
        RenderSystem.applyModelViewMatrix();
        class_310.method_1551().method_1480().method_4023(stack, x, y);
        modelView.method_22909();
        // Applied again after the pop so later draws do not keep this pose's transform.
        RenderSystem.applyModelViewMatrix();
    }

    /** Draws the tooltip through the current screen; does nothing when no screen is open. */
    public void renderComponentTooltip(class_327 font, List<class_2561> lines, int x, int y) {
        class_437 screen = class_310.method_1551().field_1755;
        if (screen != null) {
            screen.method_30901(this.pose, lines, x, y);
        }
    }
}
