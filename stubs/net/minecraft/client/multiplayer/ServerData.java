// Stand-in for Minecraft's ServerData: a server-list entry (the stand-in's integrated server has none).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    private byte[] iconBytes;

    public byte[] getIconBytes() { return iconBytes; }
}
