// Stand-in for Minecraft's LocalPlayer: the client's own player, where it stands and in which world.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    private final Level level;
    private final double x, y, z;

    public LocalPlayer(GameProfile profile, Level level, double x, double y, double z) {
        super(profile);
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Level level() { return level; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** A message for this player: above the hotbar (overlay) or in the chat. */
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) Minecraft.getInstance().gui.hud.setOverlayMessage(message, false);
        else Minecraft.getInstance().gui.hud.getChat().addMessage(message, null, null, null);
    }
}
