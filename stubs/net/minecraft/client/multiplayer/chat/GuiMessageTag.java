// Stand-in for Minecraft's GuiMessageTag: the marker beside a chat message (none is drawn here).
package net.minecraft.client.multiplayer.chat;

public class GuiMessageTag {
}
