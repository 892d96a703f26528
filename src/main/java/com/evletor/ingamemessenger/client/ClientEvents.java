package com.evletor.ingamemessenger.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.evletor.ingamemessenger.InGameMessenger;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.mixin.ChatScreenAccessor;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

/** The client's wiring: packets, ticks, the hold key and the chat screen's events, each handed to its handler. */
public final class ClientEvents {
    /** Held in game, it opens the sticker picker (PickScreen). */
    public static final KeyMapping OPEN = new KeyMapping("key.ingamemessenger.open", InputConstants.KEY_G,
            KeyMapping.Category.MISC);
    /** The picker closed with the key still down: it opens again only after a fresh press. */
    static boolean waitRelease;

    private ClientEvents() {}

    /**
     * Session.init runs before any callback is set, so the session exists before the first packet
     * can reach it.
     */
    public static void init() {
        Session.init();
        InGameMessenger.onWelcome = Session::onWelcome;
        InGameMessenger.onProto = p -> {
            // The snapshot turns the session on first, else the history it asks for is dropped.
            if (p instanceof Proto.Snapshot) Session.onSnapshot();
            Messenger.handle(p);
        };
        // Each handler reads the new feature flags first; Session.onFeatures runs last, after all
        // of them have updated.
        InGameMessenger.onFeatures = f -> {
            Typing.onFeatures(f);
            VoiceClient.onFeatures(f);
            Images.onFeatures(f);
            Session.onFeatures();
        };
        InGameMessenger.onStickerIndex = i -> Library.onIndex(i.json());
        InGameMessenger.onStickerData = Library::onData;
        InGameMessenger.onVoiceData = VoiceClient::onData;
        InGameMessenger.onImageData = Images::onData;
        InGameMessenger.onNames = n -> ChatDecor.onNames(n.data());
    }

    /**
     * The session ticks at the start of the tick, ahead of the end-of-tick handlers that check
     * Session.on().
     */
    public static void tickStart() {
        Session.tick();
    }

    public static void tickEnd() {
        Minecraft mc = Minecraft.getInstance();
        Typing.tick(mc);
        ModCompat.tick();
        VoiceClient.tick();
        Images.tick();
        AutoTest.tick();
        // The picker opens only with no screen up and the session on. While waitRelease is set, a
        // held key does nothing; letting the key go clears it.
        if (!OPEN.isDown()) waitRelease = false;
        else if (!waitRelease && mc.gui.screen() == null && Session.on()) mc.gui.setScreen(new PickScreen(OPEN));
    }

    /** Keys still held when a screen opens from the picker are let go, so they don't act in the game. */
    static void swallowHeldKeys() {
        KeyMapping.releaseAll();
    }

    public static void loggedOut() {
        Messenger.reset();
        Typing.reset();
        Panel.reset();
        VoiceClient.reset();
        Images.clear();
        ChatDecor.forgetServerNames();
    }

    public static void screenInit(Screen screen) {
        if (screen instanceof ChatScreen chat && Session.on())
            ChatInput.place(((ChatScreenAccessor) chat).ingamemessenger$input(), chat.width, chat.height);
    }

    public static void screenRender(Screen screen, GuiGraphicsExtractor g, int mx, int my) {
        // Stickers are pumped on every screen's render, before the chat and session checks.
        Library.pump();
        if (!(screen instanceof ChatScreen chat) || !Session.on()) return;
        int sw = chat.width, sh = chat.height;
        // Drawn bottom to top: the feed's buttons, the line, the docked panel, the mention rows.
        Panel.command = ((ChatScreenAccessor) chat).ingamemessenger$input().getValue().startsWith("/");
        // The last argument tells ChatUi whether the docked panel covers the cursor.
        ChatUi.render(g, mx, my, sw, sh, Panel.covers(mx, my, sw, sh));
        ChatInput.drawField(g, chat);
        Panel.render(g, mx, my, sw, sh);
        ChatInput.renderMentions(g, chat, mx, my);
        ChatInput.drawLineEmoji(g, chat);
    }

    /** True when the key was ours. */
    public static boolean keyPressed(Screen screen, int key) {
        if (!(screen instanceof ChatScreen chat) || !Session.on()) return false;
        if (ChatInput.searchKey(chat, key)) return true;
        if (key == 25 && Compat.ctrlDown()) Images.paste(); // Ctrl+V: a copied picture too, the text still pastes
        // ChatInput.key gets the key first; Enter is only tried when it declines.
        return ChatInput.key(chat, key) || ChatInput.enter(chat, key);
    }

    /** Top-most first; true when the click was ours. */
    public static boolean mouseClicked(Screen screen, double mx, double my, int button) {
        if (!(screen instanceof ChatScreen chat) || !Session.on()) return false;
        int sw = chat.width, sh = chat.height;
        // && binds tighter than ||, so only the mention and line clicks and the feed click need
        // the left button. The other handlers see every button and are tried in the order written.
        return button == 0 && (ChatInput.clickMention(chat, mx, my) || ChatInput.click(chat, mx, my))
                || ChatInput.clickTabs(chat, mx, my, button)
                || ChatUi.click(chat, mx, my, button, Panel.covers(mx, my, sw, sh))
                || Panel.click(mx, my, button, sw, sh)
                || ChatUi.clickDown(mx, my, button)
                || button == 0 && Feed.click(chat, mx, my);
    }

    public static boolean mouseReleased(Screen screen, double mx, double my, int button) {
        if (!(screen instanceof ChatScreen chat) || !Session.on()) return false;
        // The panel is only told of the release when ChatInput didn't take it.
        return ChatInput.release(chat, mx, my) || Panel.release(mx, my, button, chat.width, chat.height);
    }

    /** The wheel goes to the first piece under the cursor that scrolls, else to the feed. */
    public static boolean mouseScrolled(Screen screen, double mx, double my, double dy) {
        if (!(screen instanceof ChatScreen chat) || !Session.on()) return false;
        int sw = chat.width, sh = chat.height;
        if (!Panel.scroll(mx, my, dy, sw, sh) && !ChatInput.scrollSearch(sw, sh, mx, my, dy)
                && !ChatUi.scroll(mx, my, dy)) Feed.scroll(dy);
        // The wheel is always claimed while the messenger is on, so the game's own chat scroll
        // never sees it.
        return true;
    }

    public static void screenClosing(Screen screen) {
        // Only the chat screen's close resets the messenger's chat state.
        if (!(screen instanceof ChatScreen)) return;
        ChatUi.closed();
        ChatInput.stopEdit();
        ChatInput.closeAttach();
        Panel.reset();
        // Opening a picture keeps the feed where it was; any other close returns it to the newest.
        if (!ChatMotion.takeKeepScroll()) Feed.toBottom();
    }
}
