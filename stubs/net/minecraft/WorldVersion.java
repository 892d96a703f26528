// Stand-in for Minecraft's WorldVersion: the version's name.
package net.minecraft;

public interface WorldVersion {
    String name();
}
