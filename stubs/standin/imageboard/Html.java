// Stand-in for the imageboards' comment markup (not a library): turns a submitted comment into the HTML each
// site's JSON serves — quote links, cross-thread and cross-board links, greentext, spoilers, line breaks.
package standin.imageboard;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Html {
    private Html() {
    }

    private static final Pattern TOKEN = Pattern.compile(
            ">>>/([^/\\s]+)/(\\d+)|>>(\\d+)|(https?://[^\\s<>\"]+)|\\[spoiler\\]|\\[/spoiler\\]|\\*\\*");

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#039;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** The comment's HTML as the board's site renders it; links are resolved against the posts stored now. */
    static String format(Board board, long thread, String text) {
        Site.Style style = board.site.style;
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        int end = lines.length;
        while (end > 0 && lines[end - 1].trim().isEmpty()) {
            end--;
        }
        StringBuilder out = new StringBuilder();
        boolean[] spoiler = {false};
        for (int i = 0; i < end; i++) {
            String line = lines[i];
            boolean quote = line.startsWith(">") && !line.matches("^>>(\\d+|>/[^/\\s]+/\\d*).*");
            String inner = formatLine(board, thread, line, spoiler);
            if (quote) {
                inner = "<span class=\"quote\">" + inner + "</span>";
            }
            if (style == Site.Style.EIGHTCHAN) {
                out.append("<p class=\"body-line ltr ").append(quote ? "quote" : "").append("\">")
                        .append(inner).append("</p>");
            } else {
                if (i > 0) {
                    out.append(style == Site.Style.VICHAN ? "<br/>" : "<br>");
                }
                out.append(inner);
            }
        }
        if (spoiler[0]) {
            out.append(style == Site.Style.FOURCHAN || style == Site.Style.C420 ? "</s>" : "</span>");
        }
        return out.toString();
    }

    private static String formatLine(Board board, long thread, String line, boolean[] spoiler) {
        Site.Style style = board.site.style;
        boolean vichanLike = style == Site.Style.VICHAN || style == Site.Style.EIGHTCHAN;
        StringBuilder out = new StringBuilder();
        Matcher m = TOKEN.matcher(line);
        int last = 0;
        while (m.find()) {
            out.append(escape(line.substring(last, m.start())));
            last = m.end();
            String tok = m.group();
            if (m.group(1) != null) {
                Board other = board.site.board(m.group(1));
                Post target = other == null ? null : other.post(Long.parseLong(m.group(2)));
                out.append(target == null ? deadLink(style, tok) : link(style, other, target, escape(tok)));
            } else if (m.group(3) != null) {
                Post target = board.post(Long.parseLong(m.group(3)));
                if (target == null) {
                    out.append(deadLink(style, tok));
                } else if (style == Site.Style.FOURCHAN && target.threadNo() == thread) {
                    out.append("<a href=\"#p").append(target.no).append("\" class=\"quotelink\">")
                            .append(escape(tok)).append("</a>");
                } else {
                    out.append(link(style, board, target, escape(tok)));
                }
            } else if (m.group(4) != null) {
                // vichan turns URLs into links; 4chan and 420chan leave them as text
                out.append(vichanLike ? "<a href=\"" + escape(tok) + "\" rel=\"nofollow\" target=\"_blank\">"
                        + escape(tok) + "</a>" : escape(tok));
            } else if (tok.equals("[spoiler]") && !vichanLike && !spoiler[0]) {
                spoiler[0] = true;
                out.append("<s>");
            } else if (tok.equals("[/spoiler]") && !vichanLike && spoiler[0]) {
                spoiler[0] = false;
                out.append("</s>");
            } else if (tok.equals("**") && vichanLike) {
                out.append(spoiler[0] ? "</span>" : "<span class=\"spoiler\">");
                spoiler[0] = !spoiler[0];
            } else {
                out.append(escape(tok));
            }
        }
        out.append(escape(line.substring(last)));
        return out.toString();
    }

    private static String deadLink(Site.Style style, String tok) {
        return style == Site.Style.FOURCHAN ? "<span class=\"deadlink\">" + escape(tok) + "</span>" : escape(tok);
    }

    /** A link to a post of another thread or board, in the site's href form. */
    private static String link(Site.Style style, Board board, Post target, String label) {
        long t = target.threadNo();
        switch (style) {
            case FOURCHAN:
                return "<a href=\"//boards.4chan.org/" + board.uri + "/thread/" + t + "#p" + target.no
                        + "\" class=\"quotelink\">" + label + "</a>";
            case C420:
                return "<a href=\"/" + board.uri + "/res/" + t + ".php#" + target.no + "\" class=\"quotelink\">"
                        + label + "</a>";
            default:
                return "<a onclick=\"highlightReply('" + target.no + "', event);\" href=\"/" + board.uri + "/res/"
                        + t + ".html#" + target.no + "\">" + label + "</a>";
        }
    }
}
