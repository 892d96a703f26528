// Stand-in for Minecraft's NarrationElementOutput: where a control's narration goes (unused here).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
