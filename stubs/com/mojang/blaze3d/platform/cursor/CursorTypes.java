// Stand-in for Blaze3D's CursorTypes: the mouse cursor shapes a frame may ask for.
package com.mojang.blaze3d.platform.cursor;

public enum CursorTypes {
    POINTING_HAND
}
