// Stand-in for Minecraft's ServerboundChatCommandPacket: a command line a player's client sends unsigned.
package net.minecraft.network.protocol.game;

public record ServerboundChatCommandPacket(String command) {}
