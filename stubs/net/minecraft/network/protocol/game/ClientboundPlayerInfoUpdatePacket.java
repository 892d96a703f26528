// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: players the server lists to a client.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.List;

/**
 * Holds no action set, unlike Minecraft's packet.
 */
public class ClientboundPlayerInfoUpdatePacket {
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(List<Entry> entries) {
        this.entries = entries;
    }

    public List<Entry> entries() { return entries; }

    /** Stand-in for one listed player. */
    public record Entry(GameProfile profile) {}
}
