package com.evletor.ingamemessenger.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.evletor.ingamemessenger.mixin.ChatComponentAccessor;
import com.evletor.ingamemessenger.mixin.KeyMappingAccessor;
import com.evletor.ingamemessenger.mixin.ScreenInvoker;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** The game-version facade: every call whose shape differs between game versions goes through here. */
public final class Compat {
    private Compat() {}

    /** The chat's scale, with the messenger's multiplier. */
    public static double chatScale(ChatComponent chat) { return ((ChatComponentAccessor) chat).ingamemessenger$scale(); }

    /** The chat's width in pixels, as clamped by the messenger. */
    public static int chatWidth(ChatComponent chat) { return ((ChatComponentAccessor) chat).ingamemessenger$width(); }

    /** Enter on the chat screen's own path: the line is sent and the screen closes. */
    public static void pressEnter(ChatScreen screen) { screen.keyPressed(new KeyEvent(40, '\r', 0)); }

    public static boolean ctrlDown() { return Minecraft.getInstance().hasControlDown(); }

    public static boolean shiftDown() { return Minecraft.getInstance().hasShiftDown(); }

    /** A link click; a malformed url throws IllegalArgumentException. */
    public static ClickEvent openUrl(String url) { return new ClickEvent.OpenUrl(URI.create(url)); }

    public static HoverEvent showText(Component text) { return new HoverEvent.ShowText(text); }

    public static Style font(Style style, Identifier font) { return style.withFont(font); }

    /** Runs a command as if a chat text carrying it were clicked. */
    public static void clickCommand(Screen screen, String command) {
        // The click goes through the screen's own click handling, so the command runs as a clicked
        // chat command would.
        ScreenInvoker.ingamemessenger$click(new ClickEvent.RunCommand(command), Minecraft.getInstance(), screen);
    }

    /** A click on a styled chat text: links open, the rest as the game does it. */
    public static void handleClick(Screen screen, Style style) {
        // Links go straight to openUri; every other click event goes to the screen's click
        // handling. A style with no click event does nothing.
        if (style.getClickEvent() instanceof ClickEvent.OpenUrl url) openUri(url.uri().toString());
        else if (style.getClickEvent() != null) ScreenInvoker.ingamemessenger$click(style.getClickEvent(), Minecraft.getInstance(), screen);
    }

    /** The game's mouse button number as 0 left, 1 right, 2 middle. */
    public static int button(int button) {
        // Maps 1 to 0, 3 to 1 and 2 to 2. Any other number, 0 included, comes back unchanged.
        return switch (button) {
            case 1 -> 0;
            case 3 -> 1;
            case 2 -> 2;
            default -> button;
        };
    }

    public static boolean isMouse(KeyMapping mapping, int button) {
        InputConstants.Key key = ((KeyMappingAccessor) mapping).ingamemessenger$key();
        // The bound button goes through the same mapping, so both sides are compared as 0 left, 1
        // right, 2 middle.
        return key.type() == InputConstants.Type.MOUSE && button(key.value()) == button;
    }

    public static boolean isKey(KeyMapping mapping, int key, int keycode) {
        InputConstants.Key k = ((KeyMappingAccessor) mapping).ingamemessenger$key();
        // A scancode binding is compared with key, a keysym binding with keycode; a binding of any
        // other type never matches.
        return k.type() == InputConstants.Type.SCANCODE ? k.value() == key : k.type() == InputConstants.Type.KEYSYM && k.value() == keycode;
    }

    public static ChatScreen chatScreen(String initial) { return new ChatScreen(initial); }

    public static DynamicTexture texture(String label, NativeImage image) { return new DynamicTexture(label, image); }

    public static Identifier skinTexture(PlayerSkin skin) { return skin.texture(); }

    public static void openUri(String uri) { Util.getPlatform().openUri(uri); }

    /** The system's file dialog, off the game thread; a picked file comes back on the game thread. */
    public static void pickPicture(String title, String kinds, Path startDir, Consumer<Path> picked) {
        // The dialog blocks until it closes, so it runs on its own thread and the game keeps
        // rendering.
        Thread t = new Thread(() -> {
            String file;
            // MemoryStack is per thread. It is pushed on the picker thread, and the pattern
            // strings stay allocated until the dialog has returned.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                String[] kindsOf = {"*.png", "*.jpg", "*.jpeg", "*.bmp", "*.gif"};
                PointerBuffer patterns = stack.mallocPointer(kindsOf.length);
                for (String k : kindsOf) patterns.put(stack.UTF8(k));
                // flip() limits the buffer to the patterns written. The separator makes the dialog
                // start inside startDir.
                file = TinyFileDialogs.tinyfd_openFileDialog(title, startDir + File.separator, patterns.flip(), kinds, false);
            }
            // A cancelled dialog gives null, and the callback is never run.
            if (file != null) Minecraft.getInstance().execute(() -> picked.accept(Path.of(file)));
        }, "InGame Messenger file picker");
        // A daemon thread, so an open dialog doesn't keep the game from exiting.
        t.setDaemon(true);
        t.start();
    }

    public static void addToChat(ChatComponent chat, Component text, MessageSignature signature, GuiMessageTag tag) {
        // Always added as a system message.
        chat.addMessage(text, signature, GuiMessageSource.SYSTEM, tag);
    }

    /** A message above the hotbar. */
    public static void actionBar(LocalPlayer player, Component text) { player.displayClientMessage(text, true); }
}
