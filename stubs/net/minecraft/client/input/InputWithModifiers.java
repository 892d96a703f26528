// Stand-in for Minecraft's InputWithModifiers: what presses a button (a key or a click).
package net.minecraft.client.input;

public interface InputWithModifiers {
}
