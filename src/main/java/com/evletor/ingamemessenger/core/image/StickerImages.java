package com.evletor.ingamemessenger.core.image;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Turns any uploaded picture file into a sticker: either one PNG still, or — for an
 * animated GIF — a sprite sheet holding all frames in a grid.
 */
public final class StickerImages {

    /** The longest side a still sticker is ever stored at. */
    public static final int STILL_SIDE = 512;
    /** The longest side of one animation frame at the start; a sheet is this times the grid. */
    public static final int FRAME_SIDE = 192;
    /** The longest side of the listing thumbnail. */
    public static final int THUMB_SIDE = 64;

    /** No more than this many frames are baked into one animation. The grid is roughly
     * square, so 64 frames is already an 8×8 sheet. Longer animations are thinned out
     * evenly to this many. */
    public static final int MAX_FRAMES = 64;
    /** The byte bound for an animation's sheet; a sheet over it is rebuilt smaller. */
    public static final int MAX_BYTES = 900 * 1024;

    private StickerImages() {}

    /**
     * One sticker, fully rendered: the PNG that gets stored, the {@code frameW × frameH}
     * size of one cell, the grid it holds, and the listing thumbnail. {@code fps == 0}
     * means a still.
     */
    public record Converted(byte[] png, int frameW, int frameH, int frames, int fps, int cols, byte[] thumb) {}

    /** One GIF frame: the fully composited image and how long it stays up. */
    private record Frame(BufferedImage image, int delayMs) {}

    /**
     * Converts the picture to one PNG: an animation becomes a sprite sheet, anything
     * else is downscaled to a single still. Returns null for a file ImageIO cannot read.
     *
     * @throws IOException when the file cannot be decoded or is too large
     */
    public static Converted convert(byte[] file) throws IOException {
        // Only a GIF is decoded frame by frame; a one-frame GIF falls through to the still path
        // using its composited frame.
        List<Frame> frames = isGif(file) ? readGif(file) : List.of();
        if (frames.size() > 1) return animated(frames);
        BufferedImage img = frames.size() == 1 ? frames.get(0).image()
                : Pictures.read(file, STILL_SIDE * 2);
        // Null here means no ImageIO reader recognised the bytes.
        if (img == null) return null;
        BufferedImage still = Pictures.scaled(img, STILL_SIDE, false);
        byte[] png = png(still);
        // A still is recorded as one frame, one column, fps 0.
        return new Converted(png, still.getWidth(), still.getHeight(), 1, 0, 1,
                png(Pictures.scaled(still, THUMB_SIDE, false)));
    }

    private static boolean isGif(byte[] d) {
        return d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F';
    }

    private static Converted animated(List<Frame> all) throws IOException {
        // The delays are summed before frames are dropped, so capping how many are
        // kept does not change how long the clip plays.
        long total = 0;
        for (Frame f : all) total += f.delayMs();
        List<Frame> frames = all;
        if (all.size() > MAX_FRAMES) {
            frames = new ArrayList<>();
            // Picking index i*size/MAX_FRAMES spreads the kept frames evenly: 200 frames keep
            // indices 0, 3, 6, 9, ..., 196.
            for (int i = 0; i < MAX_FRAMES; i++) frames.add(all.get(i * all.size() / MAX_FRAMES));
        }
        int n = frames.size();
        // fps is frame count over total seconds, clamped to 1..50: 64 frames over 3200 ms give 20
        // fps.
        int fps = (int) Math.max(1, Math.min(50, Math.round(n * 1000.0 / Math.max(1, total))));
        // cols is the ceiling square root and rows just enough to hold n: 10 frames give 4 columns
        // and 3 rows.
        int cols = (int) Math.ceil(Math.sqrt(n));
        int rows = (n + cols - 1) / cols;
        BufferedImage first = frames.get(0).image();
        int side = FRAME_SIDE;
        // Every frame is scaled the same way so cells line up. A sheet over budget is
        // rebuilt smaller rather than refused.
        while (true) {
            // Scale comes from the first frame alone; every GIF frame shares the canvas size, so
            // all cells match.
            float k = Math.min(1f, side / (float) Math.max(first.getWidth(), first.getHeight()));
            int fw = Math.max(1, Math.round(first.getWidth() * k));
            int fh = Math.max(1, Math.round(first.getHeight() * k));
            BufferedImage sheet = new BufferedImage(fw * cols, fh * rows, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            for (int i = 0; i < n; i++) {
                g.drawImage(frames.get(i).image(), (i % cols) * fw, (i / cols) * fh, fw, fh, null);
            }
            g.dispose();
            byte[] png = png(sheet);
            // Below 48 pixels the sheet is accepted whatever its size, which ends the loop.
            if (png.length <= MAX_BYTES || side <= 48) {
                return new Converted(png, fw, fh, n, fps, cols,
                        png(Pictures.scaled(first, THUMB_SIDE, false)));
            }
            // Each retry shrinks the frame side to four fifths: 192, 153, 122, 97, 77, 61, 48.
            side = side * 4 / 5;
        }
    }

    /**
     * Composites a GIF frame by frame over a full-size canvas, honouring its disposal
     * method — frames are often stored as small rectangles that only make sense drawn
     * over what came before.
     */
    private static List<Frame> readGif(byte[] file) throws IOException {
        List<Frame> out = new ArrayList<>();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(file))) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) return out;
            ImageReader reader = readers.next();
            try {
                // Metadata is kept here because frame positions, delays and disposal are read from
                // it.
                reader.setInput(in, false, false);
                int w = 0, h = 0;
                Node screen = child(reader.getStreamMetadata(), "javax_imageio_gif_stream_1.0",
                        "LogicalScreenDescriptor");
                if (screen != null) {
                    w = intAttr(screen, "logicalScreenWidth");
                    h = intAttr(screen, "logicalScreenHeight");
                }
                // Frames are decoded subsampled, as Pictures.read does, so a huge logical screen
                // still composites on a canvas of at most twice the still side.
                int step = Math.max(1, (int) Math.ceil(Math.max(w, h) / (STILL_SIDE * 2.0)));
                ImageReadParam param = reader.getDefaultReadParam();
                param.setSourceSubsampling(step, step, 0, 0);
                BufferedImage canvas = null;
                for (int i = 0; ; i++) {
                    BufferedImage part;
                    try {
                        // The GIF reader signals the end of frames by throwing on a missing index.
                        part = reader.read(i, param);
                    } catch (IndexOutOfBoundsException end) {
                        break;
                    }
                    IIOMetadata meta = reader.getImageMetadata(i);
                    Node desc = child(meta, "javax_imageio_gif_image_1.0", "ImageDescriptor");
                    Node gce = child(meta, "javax_imageio_gif_image_1.0", "GraphicControlExtension");
                    int x = (desc != null ? intAttr(desc, "imageLeftPosition") : 0) / step;
                    int y = (desc != null ? intAttr(desc, "imageTopPosition") : 0) / step;
                    // GIF delays are in hundredths of a second, so they are multiplied by ten to
                    // get milliseconds.
                    int delay = gce != null ? intAttr(gce, "delayTime") * 10 : 100;
                    String disposal = gce != null ? attr(gce, "disposalMethod") : "none";
                    if (canvas == null) {
                        // Some encoders omit the screen descriptor and let the canvas
                        // be whatever the first frame reaches.
                        w = Math.max(w, (x + part.getWidth()) * step);
                        h = Math.max(h, (y + part.getHeight()) * step);
                        if (w > Pictures.MAX_SIDE_EVER || h > Pictures.MAX_SIDE_EVER) {
                            throw new IOException("GIF too large: " + w + "x" + h);
                        }
                        canvas = new BufferedImage((w + step - 1) / step, (h + step - 1) / step, BufferedImage.TYPE_INT_ARGB);
                    }
                    // The canvas is copied before drawing only when the frame asks to be undone
                    // afterwards.
                    BufferedImage before = "restoreToPrevious".equals(disposal) ? copy(canvas) : null;
                    Graphics2D g = canvas.createGraphics();
                    g.drawImage(part, x, y, null);
                    g.dispose();
                    // The stored frame is a copy, since the canvas keeps changing, cut to the side it
                    // is used at (the first may become a still, the rest only animation cells) so a
                    // few hundred frames stay small; delays under 20 ms are read as 100 ms.
                    BufferedImage kept = Pictures.scaled(canvas, out.isEmpty() ? STILL_SIDE : FRAME_SIDE, false);
                    out.add(new Frame(kept == canvas ? copy(canvas) : kept, delay < 20 ? 100 : delay));
                    if ("restoreToBackgroundColor".equals(disposal)) {
                        g = canvas.createGraphics();
                        g.setComposite(AlphaComposite.Clear);
                        // Only this frame's rectangle is cleared to transparent, not the whole
                        // canvas.
                        g.fillRect(x, y, part.getWidth(), part.getHeight());
                        g.dispose();
                    } else if (before != null) {
                        canvas = before;
                    }
                    // Decoding stops after a fixed number of frames, so a hostile file
                    // costs a bounded amount of work and memory.
                    if (out.size() >= MAX_FRAMES * 4) break;
                }
            } finally {
                reader.dispose();
            }
        }
        return out;
    }

    private static BufferedImage copy(BufferedImage src) {
        BufferedImage c = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = c.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return c;
    }

    private static Node child(IIOMetadata meta, String format, String name) {
        if (meta == null) return null;
        // Each call rebuilds the metadata tree, so lookups are repeated per node wanted.
        Node root = meta.getAsTree(format);
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name)) return n;
        }
        return null;
    }

    private static String attr(Node n, String name) {
        NamedNodeMap attributes = n.getAttributes();
        Node a = attributes == null ? null : attributes.getNamedItem(name);
        // A missing attribute reads as an empty string, which intAttr turns into 0.
        return a == null ? "" : a.getNodeValue();
    }

    private static int intAttr(Node n, String name) {
        try {
            return Integer.parseInt(attr(n, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
