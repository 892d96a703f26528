// Stand-in for Minecraft's MessageSignature: a chat message's signature (the stand-in signs nothing).
package net.minecraft.network.chat;

public record MessageSignature(byte[] bytes) {}
