// Stand-in for Minecraft's HoverEvent: what hovering a piece of chat text shows.
package net.minecraft.network.chat;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;

/**
 * Only show_text and show_entity exist here; the game also has a show_item action.
 */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}

    record ShowEntity(EntityTooltipInfo entity) implements HoverEvent {}

    final class EntityTooltipInfo {
        public final EntityType<?> type;
        public final UUID uuid;
        public final Optional<Component> name;

        public EntityTooltipInfo(EntityType<?> type, UUID uuid, Component name) {
            this.type = type;
            this.uuid = uuid;
            this.name = Optional.ofNullable(name);
        }

        @Override public boolean equals(Object o) {
            return o instanceof EntityTooltipInfo i && i.type == type && i.uuid.equals(uuid) && i.name.equals(name);
        }

        @Override public int hashCode() { return Objects.hash(type, uuid, name); }
    }
}
