// Stand-in for the imageboards' web servers (not a library): path helpers and the image routes shared by the sites.
package standin.imageboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Routes {
    private Routes() {
    }

    /** The non-empty segments of a path: "/g/thread/1.json" gives [g, thread, 1.json]. */
    static String[] segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out.toArray(new String[0]);
    }

    static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String slug(String text) {
        String s = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return s.length() > 40 ? s.substring(0, 40) : s;
    }

    /**
     * A stored upload or its thumbnail, found by the file name in the URL: "<tim><ext>" is the file,
     * "<tim>s.jpg" (4chan, 420chan) or any name under a "thumb" folder is the thumbnail.
     */
    static Http.Response image(Site site, String path, String name, boolean sSuffixThumbs) {
        int dot = name.lastIndexOf('.');
        if (dot <= 0) {
            return Http.Response.notFound(path);
        }
        String base = name.substring(0, dot);
        String ext = name.substring(dot).toLowerCase(Locale.ROOT);
        boolean thumb = path.contains("/thumb/");
        Upload u = site.upload(base);
        if (u == null && sSuffixThumbs && base.endsWith("s")) {
            u = site.upload(base.substring(0, base.length() - 1));
            thumb = u != null;
        }
        if (u == null) {
            return Http.Response.notFound(path);
        }
        if (thumb) {
            String format = ext.equals(".jpg") || ext.equals(".jpeg") ? "jpg" : "png";
            return Http.Response.of(200, format.equals("jpg") ? "image/jpeg" : "image/png", u.thumbnail(format));
        }
        return Http.Response.of(200, u.contentType(), u.bytes);
    }

    private static byte[] spoiler;
    private static byte[] file;

    /** The sites' static pictures: spoiler images and the PDF file icon. */
    static synchronized Http.Response staticImage(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.startsWith("spoiler") && name.endsWith(".png")) {
            if (spoiler == null) {
                spoiler = Images.generate(100, 100, 0x606060);
            }
            return Http.Response.of(200, "image/png", spoiler);
        }
        if (name.equals("file.png")) {
            if (file == null) {
                file = Images.generate(64, 64, 0xe0e0e0);
            }
            return Http.Response.of(200, "image/png", file);
        }
        return Http.Response.notFound(path);
    }
}
