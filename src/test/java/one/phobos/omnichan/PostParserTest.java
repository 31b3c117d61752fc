/*
 * Turns site JSON into ChanPost objects with Gson, runs PostParser over them for board /b/, and
 * checks the spans and fields it fills in. In comments, quote links, greentext, web links and
 * struck-out text each become a span. Quotes within the thread are also recorded both ways between
 * posts, while links to other threads post a PostAddress on EventBus when clicked. fileInfoAndTime
 * pins the default time zone to UTC, so timestamps come out the same on every machine, and checks
 * file sizes, names and the derived image addresses.
 */
package one.phobos.omnichan;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import one.phobos.omnichan.api.ChanApi;
import one.phobos.omnichan.event.PostAddress;
import one.phobos.omnichan.models.ChanPost;
import one.phobos.omnichan.models.Post;
import one.phobos.omnichan.models.PostParser;
import one.phobos.omnichan.models.QuoteLink;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What PostParser makes of the sites' comment HTML and file fields. */
@RunWith(RobolectricTestRunner.class)
public class PostParserTest {
    /**
     * Records each PostAddress as "board thread post", in the order the clicks post them.
     */
    public static class Addresses {
        final List<String> seen = new ArrayList<>();

        @Subscribe public void on(PostAddress a) {
            seen.add(a.getBoard() + " " + a.getThread() + " " + a.getPost());
        }
    }

    /** A post as Gson reads it from a site's JSON (single quotes stand for double quotes). */
    private static ChanPost post(String json) {
        // Swapping every single quote for a double quote means an apostrophe in the text would
        // break the JSON, so the texts here use none. Escaped quotes inside the comment HTML stay
        // as \" after the swap.
        return new Gson().fromJson(json.replace('\'', '"'), ChanPost.class);
    }

    private static void parse(Post... posts) {
        ChanApi.Companion.setProtocol("https://");
        // All posts are parsed in one call, which lets the parser link replies among them.
        new PostParser(Arrays.asList(posts), "/b/", ChanApi.Companion).parse(RuntimeEnvironment.getApplication());
    }

    private static int color(Spanned text, int at) {
        // Takes the last of the spans getSpans returns for the character at index at. The call
        // throws if no colour span covers that character.
        ForegroundColorSpan[] spans = text.getSpans(at, at + 1, ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }

    @Test public void comments() {
        ChanPost op = post("{'no':'100','com':'OP <s>hidden</s>'}");
        ChanPost reply = post("{'no':'101','resto':'100','com':'<a href=\\'#p100\\' class=\\'quotelink\\'>&gt;&gt;100</a><br>"
                + "<span class=\\'quote\\'>&gt;green</span><br>see https://example.com/a?b=1'}");
        ChanPost cross = post("{'no':'102','resto':'100','com':'<a href=\\'/b/thread/555#p556\\'>&gt;&gt;556</a> "
                + "<a href=\\'/g/thread/777#p777\\'>&gt;&gt;&gt;/g/777</a>'}");
        // 8chan/Lainchan form: one <p> per line, quote links with a res/ href to the same thread
        ChanPost lines = post("{'no':'103','resto':'100','com':'<p class=\\'body-line\\'><a href=\\'/b/res/100.html#101\\'>"
                + "&gt;&gt;101</a></p><p class=\\'body-line quote\\'>&gt;green</p>'}");
        // All four posts are parsed together, because reply links are only found between posts of
        // the same call.
        parse(op, reply, cross, lines);

        Spanned text = (Spanned) reply.getFormattedComment();
        // The <br> tags become newlines, and &gt; becomes >.
        assertEquals(">>100\n>green\nsee https://example.com/a?b=1", text.toString());
        QuoteLink quote = text.getSpans(0, text.length(), QuoteLink.class)[0];
        // ">>100" takes characters 0 to 5, so the quote span covers exactly the link text and its
        // value is the quoted number.
        assertEquals("100 0-5", quote.getValue() + " " + text.getSpanStart(quote) + "-" + text.getSpanEnd(quote));
        assertEquals(Color.RED, color(text, 0));
        // Index 6 is the first character after ">>100" and its newline at index 5, that is the >
        // that starts the greentext line.
        assertEquals(Color.parseColor("#789922"), color(text, 6));
        assertEquals("https://example.com/a?b=1", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
        // In "OP hidden", index 3 is the first letter of the struck-out word, which is drawn gray.
        assertEquals(Color.GRAY, color((Spanned) op.getFormattedComment(), 3));
        // Post 101 quotes 100, so 100 gains 101 as a reply, while 103's res/ link to 101 makes 103
        // a reply of 101.
        assertEquals(Set.of("100"), reply.getRepliesTo());
        assertEquals(Set.of("101"), op.getPostreplies());
        assertEquals(Set.of("103"), reply.getPostreplies());

        Spanned lineText = (Spanned) lines.getFormattedComment();
        // Each <p> becomes one line, and a res/ link to the same thread still yields a QuoteLink.
        assertEquals(">>101\n>green", lineText.toString());
        assertEquals("101", lineText.getSpans(0, 5, QuoteLink.class)[0].getValue());

        // Links to other threads open them at the post (>>>/g/777 at the thread's first post)
        Addresses addresses = new Addresses();
        EventBus.getDefault().register(addresses);
        Spanned crossText = (Spanned) cross.getFormattedComment();
        // Links to other threads get no QuoteLink. They are plain clickable spans instead.
        assertEquals(0, crossText.getSpans(0, crossText.length(), QuoteLink.class).length);
        ClickableSpan[] links = crossText.getSpans(0, crossText.length(), ClickableSpan.class);
        // Sorted by start, so the clicks, and with them the recorded addresses, follow the order
        // in the text.
        Arrays.sort(links, Comparator.comparingInt(crossText::getSpanStart));
        for (ClickableSpan link : links) {
            // Clicking a span posts a PostAddress on EventBus, and the registered Addresses
            // records it.
            link.onClick(new View(RuntimeEnvironment.getApplication()));
        }
        EventBus.getDefault().unregister(addresses);
        // The >>>/g/777 link carries no post number, so it opens thread 777 at its first post,
        // 777.
        assertEquals(List.of("b 555 556", "g 777 777"), addresses.seen);
        // Links to other threads count as no reply within this one.
        assertEquals(Set.of(), cross.getRepliesTo());
    }

    @Test public void fileInfoAndTime() {
        TimeZone zone = TimeZone.getDefault();
        // Pinned to UTC so the timestamp text does not depend on the machine's zone, then restored
        // in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Names and subjects are HTML-escaped in the JSON and must come out unescaped.
            ChanPost file = post("{'no':'100','sub':'Tom &amp; Jerry','time':1500000000,'tim':'1500000000123','ext':'.png',"
                    + "'filename':'cat &amp; dog','fsize':1572864,'w':800,'h':600,'spoiler':1}");
            ChanPost small = post("{'no':'101','tim':'1500000000124','ext':'.jpg','filename':'b','fsize':2048,'w':1,'h':2}");
            ChanPost none = post("{'no':'102'}");
            parse(file, small, none);
            assertEquals("Tom & Jerry", file.getSubject());
            // Epoch second 1500000000 formats in UTC as Friday 07/14/17 at 02:40:00.
            assertEquals("07/14/17(Fri)02:40:00", file.getTimeStamp().toString());
            // 1572864 bytes is 1.5 times 1048576, shown as 1.50 MB. The file info adds the
            // extension and the size in pixels.
            assertEquals("cat & dog.png (1.50 MB, 800x600)", file.getFileInfo());
            // 2048 bytes is shown as 2 KB, with no decimals.
            assertEquals("b.jpg (2 KB, 1x2)", small.getFileInfo());
            // The thumbnail is tim plus s.jpg, whatever the file's own extension, and the full
            // image is tim plus its extension.
            assertEquals("https://i.4cdn.org/b/1500000000123s.jpg", file.getThumbnail_string());
            assertEquals("https://i.4cdn.org/b/1500000000123.png", file.getImage_string());
            // spoiler 1 gives the site's spoiler thumbnail address.
            assertEquals("https://s.4cdn.org/image/spoiler.png", file.getSpoiler_thumbnail());
            // A post without a file gets empty strings, not null. A null would print as "null" and
            // fail the comparison.
            assertEquals("", none.getThumbnail_string() + none.getFileInfo());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
