package one.phobos.omnichan.models

import android.content.Context
import android.graphics.Color
import android.preference.PreferenceManager
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.view.View

import one.phobos.omnichan.api.ChanClient
import one.phobos.omnichan.event.PostAddress

import org.greenrobot.eventbus.EventBus
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.parser.Parser

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fills the fields of fetched posts that the JSON does not carry, in place: the formatted comment
 * (quote links, links to other threads, greentext, spoilers and URLs, coloured with the theme
 * colours stored in the default preferences), the reply back-links between the posts of the list,
 * image and thumbnail URLs (through the site's client), the time stamp, the poster id colours and
 * the file info line. board is in the "/b/" form.
 */
class PostParser(private val posts: List<Post>, private val board: String, private val api: ChanClient) {

    companion object {
        /** Board, thread and (optional) post of a link such as "/g/thread/123#p456" or "/b/res/123.html#456". */
        private val threadLinkPattern = Regex("/(\\w+)/(?:thread|res)/(\\d+)[^#]*(?:#p?(\\d+))?")
        private val urlPattern = Regex("https?://[^\\s<>\"]+")
        private val siteHostPattern = Regex("//(?:www\\.)?([^/]+)")
    }

    private var quoteLinkColor = 0
    private var greentextColor = 0
    private var urlColor = 0
    private var spoilerColor = 0
    private val postsByNo = posts.associateBy { it.no }
    private val dateFormat = SimpleDateFormat("MM/dd/yy(EEE)HH:mm:ss", Locale.getDefault())

    fun parse(context: Context): List<Post> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        quoteLinkColor = prefs.getInt("rquote_color", Color.RED)
        greentextColor = prefs.getInt("quote_color", Color.parseColor("#789922"))
        urlColor = prefs.getInt("url_color", Color.BLUE)
        spoilerColor = prefs.getInt("exposed_color", Color.GRAY)

        posts.forEach { post ->
            post.subject = Parser.unescapeEntities(post.subject, false)
            post.name = Parser.unescapeEntities(post.name, false)
            post.timeStamp = dateFormat.format(Date(post.time * 1000))
            if (post.id != "") {
                post.id_color = idColors(post.id)
            }
            if (post.tim != "") {
                post.thumbnail_string = api.getThumbnailUrl(board, post)
                post.image_string = api.getImageUrl(board, post)
                post.fileInfo = "${Parser.unescapeEntities(post.filename, false)}${post.ext} (${fileSize(post.fsize)}, ${post.w}x${post.h})"
                if (post.spoiler == 1) {
                    post.spoiler_thumbnail = api.getSpoilerUrl(board, post.custom_spoiler)
                }
            } else if (post.embed != "") {
                parseEmbed(post)
            }
            post.extra_files?.forEach {
                it.thumbnail_string = api.getThumbnailUrl(board, it)
                it.image_string = api.getImageUrl(board, it)
            }
            post.formattedComment = formatComment(post)
        }
        return posts
    }

    /** Badge background from the id's hash, with black or white text, whichever reads better on it. */
    private fun idColors(id: String): Pair<Int, Int> {
        val hash = id.hashCode()
        val background = Color.rgb((hash shr 16) and 0xFF, (hash shr 8) and 0xFF, hash and 0xFF)
        val brightness = (299 * Color.red(background) + 587 * Color.green(background) +
                114 * Color.blue(background)) / 1000
        return Pair(background, if (brightness > 125) Color.BLACK else Color.WHITE)
    }

    private fun fileSize(bytes: Int): String = when {
        bytes >= 1024 * 1024 -> String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0))
        else -> "${bytes / 1024} KB"
    }

    /**
     * An embedded video: its thumbnail is the picture in the embed's HTML. A YouTube embed opens
     * as its thumbnail URL, any other as "embed-<site>-<href>" (MediaFragment reads both forms).
     */
    private fun parseEmbed(post: Post) {
        val html = Jsoup.parseBodyFragment(post.embed)
        val thumbnail = html.select("img[src]").firstOrNull()?.attr("src") ?: return
        val href = html.select("a[href]").firstOrNull()?.attr("href") ?: ""
        post.thumbnail_string = withProtocol(thumbnail)
        post.image_string = if (thumbnail.contains("img.youtube")) {
            "https:" + thumbnail.substring(thumbnail.indexOf("//"))
        } else {
            val site = siteHostPattern.find(href)?.groupValues?.get(1) ?: ""
            "embed-$site-${withProtocol(href)}"
        }
    }

    private fun withProtocol(url: String) = if (url.startsWith("//")) api.protocol + url.substring(2) else url

    private fun formatComment(post: Post): SpannableString {
        val text = SpannableStringBuilder()
        appendNodes(post, Jsoup.parseBodyFragment(post.comment).body().childNodes(), text)
        // Greentext: every line that starts with a single '>'
        var lineStart = 0
        while (lineStart < text.length) {
            var lineEnd = text.indexOf('\n', lineStart)
            if (lineEnd == -1) lineEnd = text.length
            if (text.startsWith(">", lineStart) && !text.startsWith(">>", lineStart)) {
                text.setSpan(ForegroundColorSpan(greentextColor), lineStart, lineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            lineStart = lineEnd + 1
        }
        // Plain-text URLs that are not already links
        urlPattern.findAll(text).forEach {
            val start = it.range.first
            val end = it.range.last + 1
            if (text.getSpans(start, end, ClickableSpan::class.java).isEmpty()) {
                link(text, start, end, URLSpan(it.value), urlColor)
            }
        }
        return SpannableString(text.trimEnd())
    }

    private fun appendNodes(post: Post, nodes: List<Node>, text: SpannableStringBuilder) {
        nodes.forEach { node ->
            when {
                node is TextNode -> text.append(node.wholeText)
                node !is Element -> Unit
                node.tagName() == "br" -> text.append('\n')
                node.tagName() == "a" -> appendLink(post, node, text)
                node.tagName() == "s" || node.hasClass("spoiler") -> {
                    val start = text.length
                    appendNodes(post, node.childNodes(), text)
                    text.setSpan(ForegroundColorSpan(spoilerColor), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                node.isBlock -> {
                    // Block elements (e.g. 8chan's one <p> per line) each start a new line
                    if (text.isNotEmpty() && !text.endsWith("\n")) text.append('\n')
                    appendNodes(post, node.childNodes(), text)
                }
                else -> appendNodes(post, node.childNodes(), text)
            }
        }
    }

    /**
     * ">>123" to a post of this list is a QuoteLink, and the two posts are linked both ways. A
     * link to a post of another thread (">>>/b/123" or a ">>123" whose href names another
     * thread) opens that thread. Any other link opens its URL.
     */
    private fun appendLink(post: Post, link: Element, text: SpannableStringBuilder) {
        val label = link.text()
        val href = link.attr("href")
        val start = text.length
        text.append(label)
        val end = text.length
        val thread = if (post.resto == "" || post.resto == "0") post.no else post.resto
        val target = threadLinkPattern.find(href)
        val quoted = label.removePrefix(">>")
        when {
            label.startsWith(">>") && !label.startsWith(">>>") &&
                    (postsByNo.containsKey(quoted) || target == null || target.groupValues[2] == thread) -> {
                link(text, start, end, QuoteLink(post, quoted), quoteLinkColor)
                post.repliesTo.add(quoted)
                postsByNo[quoted]?.postreplies?.add(post.no)
            }
            label.startsWith(">>") && target != null -> {
                val (_, linkBoard, linkThread, linkPost) = target.groupValues
                link(text, start, end, object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        EventBus.getDefault().post(PostAddress(linkBoard, linkThread,
                                if (linkPost != "") linkPost else linkThread))
                    }
                }, quoteLinkColor)
            }
            href != "" && !label.startsWith(">>") -> link(text, start, end, URLSpan(withProtocol(href)), urlColor)
            else -> text.setSpan(ForegroundColorSpan(quoteLinkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** The click span first, then its colour, so the colour wins over the link colour. */
    private fun link(text: SpannableStringBuilder, start: Int, end: Int, span: Any, color: Int) {
        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
