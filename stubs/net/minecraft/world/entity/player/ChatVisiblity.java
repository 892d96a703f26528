// Stand-in for Minecraft's ChatVisiblity: how much chat the player sees.
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL, HIDDEN
}
