// Stand-in for Minecraft's ChatListener: puts the chat lines the server sends into the chat (or, for
// an overlay system message, above the hotbar); called on the client thread.
package net.minecraft.client.multiplayer.chat;

import com.mojang.authlib.GameProfile;

import java.time.Instant;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

public class ChatListener {
    private final Minecraft minecraft;

    public ChatListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handlePlayerChatMessage(PlayerChatMessage message, GameProfile sender, ChatType.Bound bound) {
        showMessageToPlayer(bound, message, bound.decorate(message.decoratedContent()), sender, false, Instant.now());
    }

    private boolean showMessageToPlayer(ChatType.Bound bound, PlayerChatMessage message, Component decorated,
            GameProfile sender, boolean onlyShowSecure, Instant received) {
        // Unlike Minecraft, this stub shows every player message as it comes, ignoring
        // onlyShowSecure, the sender and the received time, and adds no tag.
        minecraft.gui.hud.getChat().addMessage(decorated, null, GuiMessageSource.PLAYER, null);
        return true;
    }

    public void handleDisguisedChatMessage(Component message, ChatType.Bound bound) {
        minecraft.gui.hud.getChat().addMessage(bound.decorate(message), null, GuiMessageSource.PLAYER, null);
    }

    public void handleSystemMessage(Component message, boolean overlay) {
        if (overlay) minecraft.gui.hud.setOverlayMessage(message, false);
        else minecraft.gui.hud.getChat().addMessage(message, null, GuiMessageSource.SYSTEM, null);
    }
}
