package com.evletor.ingamemessenger.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evletor.ingamemessenger.mixin.ChatComponentAccessor;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.ChatListener;

import org.junit.jupiter.api.Test;

/** The mod's mixins are in the game classes (the stand-in agent applied them). */
class MixinApplyTest {
    @Test
    void mixinsApply() {
        assertTrue(((ChatComponentAccessor) new ChatComponent(null)).ingamemessenger$allMessages().isEmpty());
        for (Class<?> c : List.of(ChatComponent.class, ChatListener.class, ChatScreen.class, CommandSuggestions.class, EditBox.class))
            assertTrue(Arrays.stream(c.getDeclaredMethods()).anyMatch(m -> m.getName().contains("ingamemessenger$")), c.getName());
    }
}
