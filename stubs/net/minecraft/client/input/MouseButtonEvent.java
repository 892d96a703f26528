// Stand-in for Minecraft's MouseButtonEvent: a click at a GUI position; button numbers as SDL has
// them (1 left, 2 middle, 3 right).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) implements InputWithModifiers {
}
