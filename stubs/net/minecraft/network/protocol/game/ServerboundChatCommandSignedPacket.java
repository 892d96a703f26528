// Stand-in for Minecraft's ServerboundChatCommandSignedPacket: a command line sent with signed arguments
// (a message argument, as /msg and /me take); the stand-in keeps only the line.
package net.minecraft.network.protocol.game;

public record ServerboundChatCommandSignedPacket(String command) {}
