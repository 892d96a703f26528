// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl: a connection while it is configured.
// The stand-in goes straight to play, so none is made.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

public class ServerConfigurationPacketListenerImpl {
    private final GameProfile owner;

    public ServerConfigurationPacketListenerImpl(GameProfile owner) {
        this.owner = owner;
    }

    public GameProfile getOwner() { return owner; }
}
