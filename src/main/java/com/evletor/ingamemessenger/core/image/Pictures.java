package com.evletor.ingamemessenger.core.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public final class Pictures {
    /** Pixel bound on either side of a picture. Anything larger is refused as a
     * decompression bomb. */
    public static final int MAX_SIDE_EVER = 30000;

    /** A picture re-encoded as JPEG, ready to put on the wire. */
    public record Jpeg(byte[] data, int width, int height) {}

    /** A decoded picture as ARGB ints, one per pixel. */
    public record Argb(int width, int height, int[] pixels) {}

    private Pictures() {}

    /** Whether the bytes open with a JPEG or PNG magic, identifying a file by what it
     * actually is rather than its name. */
    public static boolean isJpegOrPng(byte[] d) {
        // A picture must be longer than its eight-byte magic to count; anything shorter is refused
        // here.
        return d != null && d.length > 8
                && ((d[0] == (byte) 0xFF && d[1] == (byte) 0xD8)
                || (d[0] == (byte) 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G'));
    }

    /** Decodes a picture without loading its full bitmap — ImageIO subsamples inside the
     * decoder, so a huge input decodes to a small image instead of gigabytes. */
    public static BufferedImage read(byte[] bytes, int maxSide) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                // Seek-forward-only and ignore-metadata let the reader skip buffering and metadata
                // parsing for a one-shot decode.
                reader.setInput(in, true, true);
                int w = reader.getWidth(0), h = reader.getHeight(0);
                // The header size is checked before any pixels are decoded, so an oversized
                // picture costs only the header read.
                if (w <= 0 || h <= 0 || w > MAX_SIDE_EVER || h > MAX_SIDE_EVER) {
                    throw new IOException("picture too large: " + w + "x" + h);
                }
                // The step is the whole-pixel stride the decoder samples at, rounded up so the
                // result never exceeds maxSide; a 6000x4000 picture with maxSide 1600 gives
                // ceil(3.75) = 4, decoding to 1500x1000.
                int step = Math.max(1, (int) Math.ceil(Math.max(w, h) / (double) maxSide));
                ImageReadParam param = reader.getDefaultReadParam();
                param.setSourceSubsampling(step, step, 0, 0);
                return reader.read(0, param);
            } finally {
                // The reader holds native and stream state, so it is disposed even when the size
                // check throws.
                reader.dispose();
            }
        }
    }

    /** Re-encodes progressively until it fits, dropping both size and quality.
     * Null only when even small and crude does not fit. */
    public static Jpeg shrinkToJpeg(BufferedImage src, int maxBytes) throws IOException {
        // Sizes are tried largest first and qualities highest first, so the first fit is the
        // best-looking one that fits; at most fifteen encodes run.
        for (int side : new int[] {1600, 1280, 1024, 800, 640}) {
            BufferedImage img = scaled(src, side, true);
            for (float q : new float[] {0.85f, 0.72f, 0.60f}) {
                byte[] out = jpeg(img, q);
                if (out.length <= maxBytes) return new Jpeg(out, img.getWidth(), img.getHeight());
            }
        }
        return null;
    }

    /** Decodes a picture straight into ARGB ints, downscaled to fit {@code maxSide}. */
    public static Argb decode(byte[] bytes, int maxSide) throws IOException {
        // Decoding at twice the target leaves the final bilinear scale some real pixels to work
        // from rather than upscaling a coarse subsample.
        BufferedImage src = read(bytes, maxSide * 2);
        if (src == null) throw new IOException("not a picture");
        BufferedImage img = scaled(src, maxSide, false);
        int w = img.getWidth(), h = img.getHeight();
        return new Argb(w, h, img.getRGB(0, 0, w, h, null, 0, w));
    }

    /** Scales so the long side is at most {@code side} (never upscales), on an opaque
     * background when the encoder cannot carry alpha. */
    static BufferedImage scaled(BufferedImage src, int side, boolean opaque) {
        int w = src.getWidth(), h = src.getHeight();
        // k is capped at 1, so an image already within side keeps its size: 3000x2000 at side 1600
        // gives k = 0.533 and 1600x1067.
        float k = Math.min(1f, side / (float) Math.max(w, h));
        // Only the alpha-keeping path can hand back the source unchanged; the opaque path always
        // redraws onto the fill.
        if (k >= 1f && !opaque) return src;
        // Each side is kept at least one pixel so a very thin image still yields a valid bitmap.
        int nw = Math.max(1, Math.round(w * k)), nh = Math.max(1, Math.round(h * k));
        BufferedImage out = new BufferedImage(nw, nh,
                opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        if (opaque) {
            // Transparent pixels become this fixed colour, since the JPEG writer is given a type
            // with no alpha channel.
            g.setColor(new Color(0x1B1F2A));
            g.fillRect(0, 0, nw, nh);
        }
        g.drawImage(src, 0, 0, nw, nh, null);
        g.dispose();
        return out;
    }

    static byte[] jpeg(BufferedImage img, float quality) throws IOException {
        // The first registered JPEG writer is used; the writer is disposed after every call, so
        // none is reused between encodes.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }
}
