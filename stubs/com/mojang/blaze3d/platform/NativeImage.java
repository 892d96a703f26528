// Stand-in for Blaze3D's NativeImage: an image's pixels in memory (ARGB ints), PNG read through ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private final int width, height;
    private int[] pixels;

    /**
     * The zero flag is ignored, because a Java array always starts zeroed; the real class leaves
     * the memory uninitialized when the flag is false.
     */
    public NativeImage(Format format, int width, int height, boolean zero) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage b = ImageIO.read(in);
        if (b == null) throw new IOException("Bad image");
        NativeImage img = new NativeImage(Format.RGBA, b.getWidth(), b.getHeight(), false);
        b.getRGB(0, 0, img.width, img.height, img.pixels, 0, img.width);
        return img;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setPixel(int x, int y, int argb) { pixels[y * width + x] = argb; }

    @Override
    public void close() { pixels = null; }
}
