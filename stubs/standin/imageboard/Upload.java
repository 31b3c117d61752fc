// Stand-in for an imageboard's stored file (not a library): an upload as received, its size and thumbnail.
package standin.imageboard;

import java.security.MessageDigest;
import java.util.Base64;

/** A stored upload. tim is the server's file name without extension; thumbnails are made from the bytes. */
public final class Upload {
    public final String tim;
    /** With its dot, e.g. ".png". */
    public final String ext;
    /** The uploader's file name without extension. */
    public final String filename;
    public final byte[] bytes;
    public final int w;
    public final int h;
    public final boolean spoiler;
    int tnW;
    int tnH;
    private byte[] thumbPng;
    private byte[] thumbJpg;

    Upload(String tim, String ext, String filename, byte[] bytes, boolean spoiler) {
        this.tim = tim;
        this.ext = ext;
        this.filename = filename;
        this.bytes = bytes;
        this.spoiler = spoiler;
        int[] size = Images.size(bytes);
        this.w = size[0];
        this.h = size[1];
    }

    void fitThumbnail(int max) {
        if (w <= 0 || h <= 0) {
            tnW = Math.min(max, 125);
            tnH = tnW;
        } else {
            double scale = Math.min(1.0, Math.min((double) max / w, (double) max / h));
            tnW = Math.max(1, (int) Math.round(w * scale));
            tnH = Math.max(1, (int) Math.round(h * scale));
        }
    }

    public int tnW() {
        return tnW;
    }

    public int tnH() {
        return tnH;
    }

    /** The thumbnail in the requested format ("jpg" or "png"). */
    public synchronized byte[] thumbnail(String format) {
        if (format.equals("jpg")) {
            if (thumbJpg == null) {
                thumbJpg = Images.thumbnail(bytes, tnW, tnH, "jpg");
            }
            return thumbJpg;
        }
        if (thumbPng == null) {
            thumbPng = Images.thumbnail(bytes, tnW, tnH, "png");
        }
        return thumbPng;
    }

    public String md5Base64() {
        return Base64.getEncoder().encodeToString(digest("MD5"));
    }

    public String sha256Hex() {
        StringBuilder b = new StringBuilder();
        for (byte x : digest("SHA-256")) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    private byte[] digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String contentType() {
        return Images.contentType(ext);
    }
}
