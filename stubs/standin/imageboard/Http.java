// Stand-in for the imageboards' web servers (not a library): HTTP/1.1 request parsing and response writing for
// ImageboardServer — Content-Length and chunked bodies, urlencoded and multipart/form-data forms, cookies.
package standin.imageboard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** One HTTP exchange's request and response. */
public final class Http {
    private Http() {
    }

    /** An uploaded file part of a multipart form. */
    public static final class FilePart {
        public final String field;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        FilePart(String field, String filename, String contentType, byte[] bytes) {
            this.field = field;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public static final class Request {
        public String method;
        public String scheme;
        public String host;
        /** The decoded path, with runs of "/" collapsed to one. */
        public String path;
        public String rawQuery = "";
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        /** Query and form fields in arrival order; a repeated name keeps every value. */
        public final List<String[]> fields = new ArrayList<>();
        public final List<FilePart> files = new ArrayList<>();
        public final Map<String, String> cookies = new LinkedHashMap<>();

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** The first value of a field, or null. */
        public String field(String name) {
            for (String[] f : fields) {
                if (f[0].equals(name)) {
                    return f[1];
                }
            }
            return null;
        }

        public String field(String name, String fallback) {
            String v = field(name);
            return v == null ? fallback : v;
        }

        public String url() {
            return scheme + "://" + host + path + (rawQuery.isEmpty() ? "" : "?" + rawQuery);
        }
    }

    public static final class Response {
        public int status = 200;
        public final Map<String, List<String>> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public Response header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }

        public static Response of(int status, String contentType, byte[] body) {
            Response r = new Response();
            r.status = status;
            r.header("Content-Type", contentType);
            r.body = body;
            return r;
        }

        public static Response html(int status, String html) {
            return of(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(String json) {
            return of(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response redirect(int status, String location) {
            Response r = html(status, "<html><body><a href=\"" + location + "\">" + location + "</a></body></html>");
            r.header("Location", location);
            return r;
        }

        public static Response notFound(String what) {
            return html(404, "<html><head><title>404 Not Found</title></head><body><h1>404 Not Found</h1><p>"
                    + Html.escape(what) + "</p></body></html>");
        }
    }

    /** Reads one CRLF- or LF-terminated line as ISO-8859-1; null at end of stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static void readHeaders(InputStream in, Request r) throws IOException {
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                String old = r.headers.get(name);
                r.headers.put(name, old == null ? value : old + (name.equals("cookie") ? "; " : ", ") + value);
            }
        }
    }

    static byte[] readBody(InputStream in, Request r) throws IOException {
        String te = r.header("transfer-encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    break;
                }
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
                if (size == 0) {
                    String trailer;
                    while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                        // trailers are ignored
                    }
                    break;
                }
                out.write(in.readNBytes(size));
                readLine(in);
            }
            return out.toByteArray();
        }
        String cl = r.header("content-length");
        if (cl != null) {
            return in.readNBytes(Integer.parseInt(cl.trim()));
        }
        return new byte[0];
    }

    /** Fills the request's fields, files and cookies from its query, body and Cookie header. */
    static void parseParameters(Request r) {
        parseUrlEncoded(r.rawQuery, r.fields);
        String type = r.header("content-type");
        if (type != null) {
            String lower = type.toLowerCase(Locale.ROOT);
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(r.body, StandardCharsets.ISO_8859_1), r.fields);
            } else if (lower.startsWith("multipart/form-data")) {
                String boundary = parameter(type, "boundary");
                if (boundary != null) {
                    parseMultipart(r, boundary);
                }
            }
        }
        String cookie = r.header("cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    r.cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
    }

    static void parseUrlEncoded(String s, List<String[]> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            into.add(new String[] {decode(name), decode(value)});
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** A header parameter such as boundary=... or filename="..." (quotes removed). */
    static String parameter(String header, String name) {
        for (String part : header.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static void parseMultipart(Request r, String boundary) {
        byte[] body = r.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            // skip the CRLF after the delimiter
            while (start < body.length && (body[start] == '\r' || body[start] == '\n')) {
                if (body[start] == '\n') {
                    start++;
                    break;
                }
                start++;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            parsePart(r, body, start, end);
            pos = next;
        }
    }

    private static void parsePart(Request r, byte[] body, int start, int end) {
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int sep = 4;
        if (headerEnd < 0 || headerEnd > end) {
            headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            sep = 2;
        }
        if (headerEnd < 0 || headerEnd > end) {
            return;
        }
        String headerText = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String disposition = null;
        String contentType = "application/octet-stream";
        for (String line : headerText.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            if (name.equalsIgnoreCase("Content-Disposition")) {
                disposition = line.substring(colon + 1).trim();
            } else if (name.equalsIgnoreCase("Content-Type")) {
                contentType = line.substring(colon + 1).trim();
            }
        }
        if (disposition == null) {
            return;
        }
        String name = parameter(disposition, "name");
        String filename = parameter(disposition, "filename");
        int dataStart = headerEnd + sep;
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        if (filename != null) {
            r.files.add(new FilePart(name, filename, contentType, data));
        } else {
            r.fields.add(new String[] {name, new String(data, StandardCharsets.UTF_8)});
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void write(OutputStream out, Response resp, boolean head, boolean close) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
        for (Map.Entry<String, List<String>> e : resp.headers.entrySet()) {
            for (String v : e.getValue()) {
                sb.append(e.getKey()).append(": ").append(v).append("\r\n");
            }
        }
        sb.append("Content-Length: ").append(resp.body.length).append("\r\n");
        sb.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (!head) {
            out.write(resp.body);
        }
        out.flush();
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            // Codes not listed above get the reason phrase "Status" rather than their standard
            // phrase, such as "No Content" for 204.
            default: return "Status";
        }
    }
}
