// Stand-in for Blaze3D's Window: a 1280x720 window at GUI scale 2 (a 640x360 GUI).
package com.mojang.blaze3d.platform;

public class Window {
    public int getScreenWidth() { return 1280; }

    public int getScreenHeight() { return 720; }

    public double getGuiScale() { return 2; }

    public int getGuiScaledWidth() { return 640; }

    public int getGuiScaledHeight() { return 360; }
}
