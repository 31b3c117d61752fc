// Stand-in for the imageboards' image handling (not a library): image sizes, thumbnails and generated PNGs.
package standin.imageboard;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import javax.imageio.ImageIO;

final class Images {
    private Images() {
    }

    static String contentType(String ext) {
        switch (ext.toLowerCase(Locale.ROOT)) {
            case ".jpg": case ".jpeg": return "image/jpeg";
            case ".png": return "image/png";
            case ".gif": return "image/gif";
            case ".webm": return "video/webm";
            case ".mp4": return "video/mp4";
            case ".pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }

    static String sniffExt(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return ".png";
        }
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return ".jpg";
        }
        if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return ".gif";
        }
        return ".jpg";
    }

    private static BufferedImage read(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Throwable e) {
            return null;
        }
    }

    /** Width and height, or 0x0 when the file is not an image this server can read. */
    static int[] size(byte[] b) {
        if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
            return new int[] {int32(b, 16), int32(b, 20)};
        }
        if (b.length > 10 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return new int[] {(b[6] & 0xff) | (b[7] & 0xff) << 8, (b[8] & 0xff) | (b[9] & 0xff) << 8};
        }
        BufferedImage img = read(b);
        return img == null ? new int[] {0, 0} : new int[] {img.getWidth(), img.getHeight()};
    }

    private static int int32(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    /** The image scaled to w x h in "jpg" or "png"; a grey placeholder when the file can't be decoded (videos). */
    static byte[] thumbnail(byte[] original, int w, int h, String format) {
        BufferedImage src = read(original);
        BufferedImage dst = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, dst.getWidth(), dst.getHeight());
        if (src != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
        }
        g.dispose();
        return encode(dst, format.equals("jpg") ? "jpg" : "png");
    }

    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A seed file for a file name: a generated picture in its format (png, gif, jpg); for a video name (.webm, .mp4)
     * only the container's magic bytes, which no decoder here plays.
     */
    static byte[] seedFile(String name, int w, int h, int rgb) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "webm": return new byte[] {0x1a, 0x45, (byte) 0xdf, (byte) 0xa3, (byte) 0x9f, 0x42, (byte) 0x86, (byte) 0x81, 0x01};
            case "mp4": return new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
            case "gif": case "jpg": return encode(picture(w, h, rgb), ext);
            default: return encode(picture(w, h, rgb), "png");
        }
    }

    /** A small generated picture: a diagonal gradient of the colour with a lighter disc (for seeds and static images). */
    static byte[] generate(int w, int h, int rgb) {
        return encode(picture(w, h, rgb), "png");
    }

    private static BufferedImage picture(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Color base = new Color(rgb);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float f = 0.6f + 0.4f * (x + y) / (float) (w + h);
                img.setRGB(x, y, new Color(Math.min(255, (int) (base.getRed() * f)),
                        Math.min(255, (int) (base.getGreen() * f)), Math.min(255, (int) (base.getBlue() * f))).getRGB());
            }
        }
        Graphics2D g = img.createGraphics();
        g.setColor(base.brighter().brighter());
        int d = Math.min(w, h) / 2;
        g.fillOval(w / 2 - d / 2, h / 2 - d / 2, d, d);
        g.dispose();
        return img;
    }
}
