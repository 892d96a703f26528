/*
 * Final overrides of the game's Screen callbacks forward to protected hooks that subclasses
 * override. Rendering runs from extractRenderState to draw, and the default draw calls drawScreen,
 * which reaches the base implementation; the background follows the same path. Input hooks return
 * false by default, which lets the event fall through to the base handler. Because the callbacks
 * are final, drawScreen and drawDefaultBackground are the only routes to the base rendering, so an
 * override that skips them skips it.
 */
package com.evletor.ingamemessenger.client;

/**
 * Routes the vanilla render and input callbacks to simple overridable hooks;
 * subclasses call {@code drawScreen}/{@code drawDefaultBackground} instead of
 * {@code super.xxx}.
 */
public abstract class BaseScreen extends net.minecraft.client.gui.screens.Screen {
	protected BaseScreen(net.minecraft.network.chat.Component title) {
		super(title);
	}

	protected void draw(net.minecraft.client.gui.GuiGraphicsExtractor context, int mx, int my, float pt) {
		drawScreen(context, mx, my, pt);
	}

	protected void drawBackground(net.minecraft.client.gui.GuiGraphicsExtractor context, int mx, int my, float pt) {
		drawDefaultBackground(context, mx, my, pt);
	}

	protected boolean click(double mx, double my, int button) {
		return false;
	}

	protected boolean release(double mx, double my, int button) {
		return false;
	}

	protected boolean key(int key, int keycode, int mods) {
		return false;
	}

	protected boolean keyUp(int key, int keycode, int mods) {
		return false;
	}

	@Override
	public final void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor c, int mx, int my, float pt) {
		draw(c, mx, my, pt);
	}

	protected final void drawScreen(net.minecraft.client.gui.GuiGraphicsExtractor c, int mx, int my, float pt) {
		// The only path to Screen's own rendering, since the public callback is final and sends
		// everything to draw.
		super.extractRenderState(c, mx, my, pt);
	}

	@Override
	public final void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor c, int mx, int my, float pt) {
		drawBackground(c, mx, my, pt);
	}

	protected final void drawDefaultBackground(net.minecraft.client.gui.GuiGraphicsExtractor c, int mx, int my, float pt) {
		super.extractBackground(c, mx, my, pt);
	}

	@Override
	public final boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
		// A hook that returns true consumes the event, and the base handler is then not called.
		// The button number passes through Compat.button first.
		return click(event.x(), event.y(), Compat.button(event.button())) || super.mouseClicked(event, doubleClick);
	}

	@Override
	public final boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
		return release(event.x(), event.y(), Compat.button(event.button())) || super.mouseReleased(event);
	}

	@Override
	public final boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
		return key(event.key(), keycode(event), event.modifiers()) || super.keyPressed(event);
	}

	@Override
	public final boolean keyReleased(net.minecraft.client.input.KeyEvent event) {
		return keyUp(event.key(), keycode(event), event.modifiers()) || super.keyReleased(event);
	}

	/**
	 * The event's keycode, the key hooks' second argument.
	 */
	private static int keycode(net.minecraft.client.input.KeyEvent event) {
		return event.keycode();
	}
}
