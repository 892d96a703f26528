package com.evletor.ingamemessenger.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.evletor.ingamemessenger.mixin.GuiGraphicsAccessor;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;

/**
 * Drawing helpers over GuiGraphicsExtractor, including custom shapes
 * submitted directly as GUI render states.
 */
public final class Gfx {

    private Gfx() {}

    // === Transforms ===
    public static void push(GuiGraphicsExtractor g) { g.pose().pushMatrix(); }

    public static void pop(GuiGraphicsExtractor g) { g.pose().popMatrix(); }

    /** 2D. */
    public static void move(GuiGraphicsExtractor g, float x, float y) { g.pose().translate(x, y); }

    /** The z component is ignored; the pose is 2D. */
    public static void move(GuiGraphicsExtractor g, float x, float y, float z) {
        g.pose().translate(x, y);
    }

    /** Starts a new stratum above what was drawn so far; z is ignored. */
    public static void raise(GuiGraphicsExtractor g, float z) { g.nextStratum(); }

    public static void scale(GuiGraphicsExtractor g, float x, float y) { g.pose().scale(x, y); }

    /** Opens a stratum above everything drawn so far: subsequent calls draw over it. */
    public static void layerAbove(GuiGraphicsExtractor g) { g.nextStratum(); }

    // === Text ===
    // Colors without an alpha channel are drawn opaque.
    public static void text(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color) {
        text(g, font, text, x, y, color, true);
    }

    public static void text(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color,
            boolean shadow) {
        g.text(font, text, x, y, opaque(color), shadow);
    }

    public static void text(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color) {
        text(g, font, text, x, y, color, true);
    }

    public static void text(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color,
            boolean shadow) {
        g.text(font, text, x, y, opaque(color), shadow);
    }

    public static void text(GuiGraphicsExtractor g, Font font, FormattedCharSequence text, int x, int y, int color) {
        text(g, font, text, x, y, color, true);
    }

    public static void text(GuiGraphicsExtractor g, Font font, FormattedCharSequence text, int x, int y, int color,
            boolean shadow) {
        g.text(font, text, x, y, opaque(color), shadow);
    }

    public static void centeredText(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color) {
        text(g, font, text, x - font.width(text) / 2, y, color);
    }

    public static void centeredText(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color) {
        text(g, font, text, x - font.width(text) / 2, y, color);
    }

    public static void centeredText(GuiGraphicsExtractor g, Font font, FormattedCharSequence text, int x, int y,
            int color) {
        text(g, font, text, x - font.width(text) / 2, y, color);
    }

    /** Draws text, scaling it down when it is wider than maxWidth. */
    public static void fittedText(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int maxWidth,
            int color, boolean centered, boolean shadow) {
        int w = font.width(text);
        if (w <= maxWidth) {
            text(g, font, text, centered ? x - w / 2 : x, y, color, shadow);
            return;
        }
        // Scale factor so the width fits exactly, e.g. maxWidth 80 and width 100 gives 0.8.
        float k = (float) maxWidth / w;
        push(g);
        // keep the shrunken text vertically centered on the original line
        move(g, centered ? x - maxWidth / 2f : x, y + 4f * (1f - k));
        scale(g, k, k);
        text(g, font, text, 0, 0, color, shadow);
        pop(g);
    }

    private static int opaque(int color) {
        // Any color whose top six bits are all zero counts as having no alpha and is forced
        // opaque; so alpha values below 4 (out of 255) are drawn fully opaque too.
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    // === Custom shapes ===
    /** Draws a uv crop of a texture as a textured quad: (x,y) sized w×h,
     * (u,v) cropped uw×vh of a texw×texh texture. */
    static void blit(GuiGraphicsExtractor g, Identifier tex, int x, int y, int w, int h,
            float u, float v, int uw, int vh, int texw, int texh, int argb) {
        // Pixel crop converted to 0..1 uv; e.g. u 8, uw 8 on a 64 texture gives 0.125 to 0.25.
        float u0 = u / texw, v0 = v / texh;
        float u1 = (u + uw) / texw, v1 = (v + vh) / texh;
        // Vertices go counter-clockwise from the top-left: top-left, bottom-left, bottom-right,
        // top-right, with uvs in the same order.
        shape(g, tex,
            new float[] {x, y, x, y + h, x + w, y + h, x + w, y},
            new float[] {u0, v0, u0, v1, u1, v1, u1, v0}, new int[] {argb, argb, argb, argb});
    }

    /** A whole texture at its own size. */
    static void blit(GuiGraphicsExtractor g, Identifier tex, int x, int y, int size, float alpha) {
        // Crop and texture size both equal size, so the uv covers the whole texture 0..1.
        blit(g, tex, x, y, size, size, 0, 0, size, size, size, size, white(alpha));
    }

    // === Scissor ===
    // Open scissor rects are tracked so custom shapes can clip to the active one.

    private static final ArrayDeque<ScreenRectangle> SCISSORS = new ArrayDeque<>();

    /** Enters a screen-space scissor. Pair strictly with {@link #unscissor}. */
    public static void scissor(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        // enable with an identity pose so the rect is taken in screen space
        g.pose().pushMatrix();
        g.pose().identity();
        g.enableScissor(x0, y0, x1, y1);
        g.pose().popMatrix();
        // The rect is stored as given in screen space and is what custom shapes intersect with, so
        // the stack must match enable/disable calls one for one.
        SCISSORS.push(new ScreenRectangle(x0, y0, x1 - x0, y1 - y0));
    }

    /** The most recently entered scissor rect, screen space, or null. */
    public static ScreenRectangle currentScissor() {
        return SCISSORS.peek();
    }

    public static void unscissor(GuiGraphicsExtractor g) {
        g.disableScissor();
        // poll on an empty stack returns null rather than throwing, so an extra unscissor leaves
        // the stack empty.
        SCISSORS.poll();
    }

    static int white(float alpha) {
        // Alpha is clamped to 0..1 first, so values outside that range cannot overflow into the
        // color bits.
        return (Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) << 24) | 0xFFFFFF;
    }

    /** A convex polygon (xy pairs, with matching uvs) as a textured triangle
     * fan from the first vertex, each triangle emitted as a degenerate quad. */
    static void fan(GuiGraphicsExtractor g, Identifier tex, float[] xy, float[] uv, float alpha) {
        // Unlike white(), alpha is not clamped here, so it must already be in 0..1.
        int a = Math.round(alpha * 255f);
        int n = xy.length / 2;
        // n vertices give n-2 triangles of four vertices each; fewer than three vertices give an
        // empty shape.
        float[] qxy = new float[Math.max(0, n - 2) * 8];
        float[] quv = new float[qxy.length];
        int[] col = new int[qxy.length / 2];
        Arrays.fill(col, (a << 24) | 0xFFFFFF);
        int o = 0;
        for (int i = 1; i + 1 < n; i++) {
            // The quad pipeline takes four vertices per primitive; repeating the last vertex makes
            // the quad collapse into a triangle.
            for (int k : new int[] {0, i, i + 1, i + 1}) { // a triangle, its last vertex repeated
                qxy[o] = xy[k * 2];
                qxy[o + 1] = xy[k * 2 + 1];
                quv[o] = uv[k * 2];
                quv[o + 1] = uv[k * 2 + 1];
                o += 2;
            }
        }
        shape(g, tex, qxy, quv, col);
    }

    /** An untextured shape with a color per vertex. */
    static void shade(GuiGraphicsExtractor g, float[] xy, int[] argb) {
        shape(g, null, xy, null, argb);
    }

    /** Textures drawn with their own sampler instead of linear filtering. */
    private static final Set<Identifier> PIXELATED = ConcurrentHashMap.newKeySet();

    static void pixelated(Identifier tex) {
        PIXELATED.add(tex);
    }

    private static final Set<AbstractTexture> SMOOTH =
            Collections.synchronizedSet(
                    Collections.newSetFromMap(new WeakHashMap<>()));

    public static boolean isSmooth(AbstractTexture texture) {
        return SMOOTH.contains(texture);
    }

    /** Currently a no-op. */
    static void smooth(AbstractTexture texture) {}

    static void smooth(Identifier tex) {
        smooth(Minecraft.getInstance().getTextureManager().getTexture(tex));
    }

    // === Shape render state ===
    private record Shape(RenderPipeline pipeline, TextureSetup textureSetup,
            Matrix3x2f pose, float[] xy, float[] uv, int[] argb, ScreenRectangle scissorArea,
            ScreenRectangle bounds) implements GuiElementRenderState {
        @Override
        public void buildVertices(VertexConsumer b) { build(b, 0f); }

        private void build(VertexConsumer b, float z) {
            for (int k = 0; k < xy.length / 2; k++) {
                VertexConsumer v = b.addVertexWith2DPose(pose, xy[k * 2], xy[k * 2 + 1]);
                if (uv != null) v = v.setUv(uv[k * 2], uv[k * 2 + 1]);
                v.setColor(argb[k]);
            }
        }

    }

    private static void shape(GuiGraphicsExtractor g, Identifier tex, float[] xy, float[] uv, int[] argb) {
        // The pose is copied, since the live pose keeps changing after this call.
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        TextureSetup setup;
        RenderPipeline pipeline;
        if (tex != null) {
            AbstractTexture t = Minecraft.getInstance().getTextureManager().getTexture(tex);
            // pixelated textures keep their own sampler; others are sampled linearly
            GpuSampler sampler = PIXELATED.contains(tex) ? t.getSampler()
                    : RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            setup = TextureSetup.singleTexture(t.getTextureView(), sampler);
            pipeline = RenderPipelines.GUI_TEXTURED;
        } else {
            setup = TextureSetup.noTexture();
            pipeline = RenderPipelines.GUI;
        }
        // Bounds start inverted so the first vertex sets them.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE;
        float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int k = 0; k < xy.length; k += 2) {
            x0 = Math.min(x0, xy[k]);
            x1 = Math.max(x1, xy[k]);
            y0 = Math.min(y0, xy[k + 1]);
            y1 = Math.max(y1, xy[k + 1]);
        }
        ScreenRectangle scissor = SCISSORS.peek();
        // enclosing box of the vertices, in screen space
        ScreenRectangle bounds = new ScreenRectangle((int) Math.floor(x0), (int) Math.floor(y0),
                        (int) Math.ceil(x1 - x0) + 1, (int) Math.ceil(y1 - y0) + 1)
                        .transformMaxBounds(pose);
        Shape shape = new Shape(pipeline, setup, pose, xy, uv, argb,
                scissor, scissor != null ? scissor.intersection(bounds) : bounds);
        ((GuiGraphicsAccessor) g).ingamemessenger$state().addGuiElement(shape);
    }

    // === Passthrough ===
    /** Currently a no-op. */
    static void fade(GuiGraphicsExtractor g, float alpha) {}

    /** Blurs what was drawn before the current stratum. */
    public static void blur(GuiGraphicsExtractor g, float partialTick) {
        g.blurBeforeThisStratum();
    }

    static float partialTick() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    static void item(GuiGraphicsExtractor g, ItemStack stack, int x, int y) {
        g.item(stack, x, y);
    }

    static void tooltip(GuiGraphicsExtractor g, Font font, List<Component> lines, int mx, int my) {
        g.setTooltipForNextFrame(font, lines.stream().map(Component::getVisualOrderText).toList(), mx, my);
    }

    /** A 1px rectangular outline. */
    static void outline(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        g.fill(x, y + 1, x + 1, y + h - 1, argb);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }
}
