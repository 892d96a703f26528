package com.evletor.ingamemessenger.mixin;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Replaces the entry list of an incoming player info update packet.
 */
@Mixin(ClientboundPlayerInfoUpdatePacket.class)
public interface PlayerInfoPacketAccessor {
    /**
     * Mutable is needed because entries is final; the new list replaces the one the packet was
     * decoded with.
     */
    @Accessor("entries")
    @Mutable
    void ingamemessenger$setEntries(List<ClientboundPlayerInfoUpdatePacket.Entry> entries);
}
