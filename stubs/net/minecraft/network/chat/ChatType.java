// Stand-in for Minecraft's ChatType: how a player's chat line is decorated (its translation key),
// and Bound, a type bound to the sender's name.
package net.minecraft.network.chat;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record ChatType(String translationKey) {
    public static final ResourceKey<ChatType> CHAT = key("chat");
    public static final ResourceKey<ChatType> EMOTE_COMMAND = key("emote_command");
    private static final Map<ResourceKey<ChatType>, ChatType> TYPES = Map.of(
            CHAT, new ChatType("chat.type.text"), EMOTE_COMMAND, new ChatType("chat.type.emote"));

    private static ResourceKey<ChatType> key(String name) {
        return ResourceKey.create(Identifier.withDefaultNamespace("chat_type"), Identifier.withDefaultNamespace(name));
    }

    public static Bound bind(ResourceKey<ChatType> key, Component name) {
        // Only CHAT and EMOTE_COMMAND are held here, so any other key gives a holder with a null
        // value and decorate then throws; the game looks the type up in its registry.
        return new Bound(new Holder.Reference<>(key, TYPES.get(key)), name, Optional.empty());
    }

    public record Bound(Holder<ChatType> chatType, Component name, Optional<Component> targetName) {
        public Component decorate(Component content) {
            return Component.translatable(chatType.value().translationKey(), name, content);
        }
    }
}
