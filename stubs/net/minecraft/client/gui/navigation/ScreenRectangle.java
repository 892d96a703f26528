// Stand-in for Minecraft's ScreenRectangle: a rectangle on the GUI.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public record ScreenRectangle(int x, int y, int width, int height) {
    /** The overlap of both, or null when they don't overlap. */
    public ScreenRectangle intersection(ScreenRectangle o) {
        int x0 = Math.max(x, o.x), y0 = Math.max(y, o.y);
        int x1 = Math.min(x + width, o.x + o.width), y1 = Math.min(y + height, o.y + o.height);
        return x0 < x1 && y0 < y1 ? new ScreenRectangle(x0, y0, x1 - x0, y1 - y0) : null;
    }

    /** The box around this rectangle's corners moved by the pose. */
    public ScreenRectangle transformMaxBounds(Matrix3x2f pose) {
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            Vector2f p = pose.transformPosition(new Vector2f(k % 2 == 0 ? x : x + width, k < 2 ? y : y + height));
            x0 = Math.min(x0, p.x); y0 = Math.min(y0, p.y); x1 = Math.max(x1, p.x); y1 = Math.max(y1, p.y);
        }
        return new ScreenRectangle((int) Math.floor(x0), (int) Math.floor(y0),
                (int) Math.ceil(x1 - x0), (int) Math.ceil(y1 - y0));
    }
}
