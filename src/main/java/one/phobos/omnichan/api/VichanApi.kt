/*
 * Builds the addresses and HTTP requests for a board site's JSON and HTML pages, and turns the
 * answers into app models or EventBus messages. Each interface member forwards to a function in
 * ChanApiDefaults and passes itself, so the function can read baseUrl, imageBaseUrl and protocol;
 * an implementer mainly supplies those values. The fetch functions block on responseString() and
 * return their results, posting NetworkError when a request fails. deletePost and submitPost run
 * asynchronously and report only through ErrorResult or ThreadRequest events, so a caller learns
 * their outcome by subscribing to EventBus. Board names carry their slashes ("/b/") when building
 * paths and are stripped of them in form fields.
 */
package one.phobos.omnichan.api

import android.content.Context
import android.net.Uri
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import one.phobos.omnichan.activities.ImageData
import one.phobos.omnichan.event.ErrorResult
import one.phobos.omnichan.event.NetworkError
import one.phobos.omnichan.event.ThreadRequest
import one.phobos.omnichan.models.ChanBoard
import one.phobos.omnichan.models.EightChanCatalog
import one.phobos.omnichan.models.EightChanPost
import one.phobos.omnichan.models.EightChanThread
import one.phobos.omnichan.models.NewPost
import one.phobos.omnichan.models.Post
import one.phobos.omnichan.models.PostImageData
import one.phobos.omnichan.models.PostParser
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.verbose
import org.jsoup.Jsoup
import java.net.UnknownHostException
import java.util.UUID

/**
 * Every ChanClient operation gets a default body here, so an implementing class can consist of
 * little more than the two URL properties.
 */
interface VichanApi: ChanClient, AnkoLogger {
    val baseUrl: String
    val imageBaseUrl: String

    /**
     * fetchCatalog and fetchThread read their addresses through these members rather than building
     * them directly, so overriding one changes where data is fetched while keeping the parsing.
     */
    fun getCatalogUrl(board: String): String = ChanApiDefaults.getCatalogJsonUrl(this, board)
    fun getThreadJsonUrl(board: String, thread: String): String = ChanApiDefaults.getThreadJsonUrl(this, board, thread)

    override fun matchesBoardUrl(url: String, board: String): Boolean = ChanApiDefaults.acceptsLink(this, url, board)
    override fun getSpoilerUrl(board: String, page: Int): String = ChanApiDefaults.getSpoilerUrl(this, board, page)
    override fun getReportUrl(board: String, thread: String): Uri = ChanApiDefaults.getReportUrl(this, board, thread)
    override fun getThreadUrl(board: String, thread: String, postId: String?): String = ChanApiDefaults.getPostUrl(this, board, thread, postId)
    override fun getThumbnailUrl(board: String, post: PostImageData): String = ChanApiDefaults.getThumbnailUrl(this, board, post)
    override fun getImageUrl(board: String, post: PostImageData): String = ChanApiDefaults.getFullImageUrl(this, board, post)
    override fun deletePost(board: String, thread: String, post: String, password: String) = ChanApiDefaults.deletePost(this, board, thread, post, password)
    override fun makePost(postData: NewPost, pass: String, token: String, imageFiles: List<ImageData>?, headers: Boolean, fields: List<Pair<String, String>>?) =
            ChanApiDefaults.submitPost(this, postData, pass, token, imageFiles, headers, fields)
    override fun fetchCatalog(board: String, context: Context): List<Post> = ChanApiDefaults.fetchCatalog(this, board, context)
    override fun fetchThread(board: String, thread: String, context: Context): List<Post> = ChanApiDefaults.fetchThread(this, board, thread, context)
    override fun fetchBoardTitle(board: String): String? = ChanApiDefaults.fetchBoardTitle(this, board)
    override fun getBoards(): List<ChanBoard>? = ChanApiDefaults.fetchBoards(this)

    object ChanApiDefaults {
        @JvmStatic
        fun acceptsLink(api: VichanApi, url: String, board: String): Boolean {
            return true
        }

        @JvmStatic
        fun getSpoilerUrl(api: VichanApi, board: String, index: Int): String {
            // The board and page index are ignored; every spoiler resolves to one site-wide image
            // under protocol + baseUrl.
            return api.protocol + api.baseUrl + "/static/spoiler.png"
        }

        @JvmStatic
        fun getReportUrl(api: VichanApi, board: String, thread: String): Uri {
            // For board "/b/" and thread "123" this yields baseUrl +
            // "/report.php?board=b&post=delete_123".
            return Uri.parse("%s/report.php?board=%s&post=delete_%s".format(
                api.baseUrl,
                board.replace("/", ""),
                thread
            ))
        }

        @JvmStatic
        fun getPostUrl(api: VichanApi, board: String, thread: String, postId: String?): String {
            // Board "/b/" and thread "123" give baseUrl + "/b/res/123.html".
            val url = api.baseUrl + board + "res/" + thread + ".html"
            // An anchor is added only for a post other than the opening one, so the opening post
            // links to the bare thread page, as does a null postId.
            if (postId != null && postId != thread) {
                return "$url#$postId"
            }
            return url
        }

        @JvmStatic
        fun getThumbnailUrl(api: VichanApi, board: String, post: PostImageData): String {
            // PDF attachments have no thumbnail of their own and use a generic file icon; every
            // other type uses board + "thumb/" + tim + ext.
            return when(post.ext) {
                ".pdf" -> api.imageBaseUrl + "/static/file.png"
                else -> api.imageBaseUrl + board + "thumb/" + post.tim + post.ext
            }
        }

        @JvmStatic
        fun getFullImageUrl(api: VichanApi, board: String, post: PostImageData): String {
            // The full file sits under "src/" with the same tim + ext name as its thumbnail.
            return api.imageBaseUrl + board + "src/" + post.tim + post.ext
        }

        @JvmStatic
        fun deletePost(api: VichanApi, board: String, thread: String, post: String, password: String) {
            // These fields reproduce the site's delete form: the checkbox for the target post is
            // named delete_<post> and checked with "on", and the password must match the one the
            // post was made with.
            val formList = listOf(
                    "board" to board.replace("/", ""),
                    "delete_$post" to "on",
                    "password" to password,
                    "delete" to "Delete",
                    "reason" to "")

            (api.baseUrl + "/post.php")
                    .httpPost(formList)
                    .header("referer" to
                            (api.baseUrl + board + "res/" + thread + ".html"))
                    .responseString { request, response, result ->
                        when (result) {
                            is Result.Failure -> {
                                val exception = result.getException()
                                api.verbose(exception)

                                api.verbose(request)
                                api.verbose(response)
                                api.verbose(response.headers["Location"])

                                api.verbose(result)

                                // A 303 status is reported as a successful delete even though it
                                // arrives on the failure branch; any other failure becomes a
                                // ThreadRequest carrying the error text.
                                if (response.statusCode == 303) {
                                    EventBus.getDefault().post(ErrorResult(true, ""))
                                } else {
                                    EventBus.getDefault().post(ThreadRequest(101, "", "Error: ${result.error}", ""))
                                }
                            }
                            is Result.Success -> {
                                val data = result.get()
                                // A 2xx page can still be an error page, so a body containing
                                // "Error" is treated as a refusal, and the text of its h2 headings
                                // becomes the message.
                                if (data.contains("Error")) {
                                    val errorMessage = Jsoup.parseBodyFragment(data).body().getElementsByTag("h2").text()
                                    EventBus.getDefault().post(ErrorResult(false,
                                            errorMessage))
                                } else {
                                    EventBus.getDefault().post(ErrorResult(true, ""))
                                }
                            }
                        }
                    }
        }

        @JvmStatic
        fun submitPost(api: VichanApi, postData: NewPost, pass: String,
                       captcha: String, imagesData: List<ImageData>?,
                       useHighEntropyPostPassword: Boolean,
                       additionalPayload: List<Pair<String, String>>?) {
            // A random UUID without dashes is 32 hex characters; its first 10 become this post's
            // password, which is handed back on success so it can later be given to deletePost.
            val postPassword = UUID.randomUUID().toString().replace("-", "").substring(0, 10)

            // The empty file and file_url fields are still sent, so the form has the same shape as
            // one submitted from the site's page.
            val formList = mutableListOf(
                    "board" to postData.board.replace("/", ""),
                    "name" to postData.name,
                    "email" to postData.email,
                    "subject" to postData.subject,
                    "body" to postData.comment,
                    "embed" to "",
                    "password" to postPassword,
                    "file" to "",
                    "post" to "Post",
                    "file_url1" to "",
                    "file_url2" to "",
                    "file_url3" to ""
            )

            // A reply names its thread, as the board's post form does (vichan's post.php takes a post without
            // one as a new thread); the scraped Lainchan form repeats it with the same value.
            if (postData.thread != "index") formList.add("thread" to postData.thread)

            // Extra pairs are appended, not merged, so a key already present above is sent twice
            // rather than replaced.
            additionalPayload?.let { formList.addAll(additionalPayload) }

            api.verbose(formList)

            val postUrl = "res/" + postData.thread
            // A separate FuelManager keeps these base headers on this upload only; httpGet and
            // httpPost elsewhere use Fuel's shared default manager, which these headers do not
            // touch.
            val manager = FuelManager()
            manager.baseHeaders = mapOf(
                    "Origin" to api.baseUrl,
                    "Referer" to "https://lainchan.org/%CE%BB/res/6549.html",
                    "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36"
            )

            val dataParts = ArrayList<DataPart>()
            // Multipart names follow the form's numbering: index 0 is "file", index 1 "file2",
            // index 2 "file3".
            imagesData?.forEachIndexed { index, imageData ->
                dataParts.add(FileDataPart(imageData.file, name = if (index > 0) "file${index + 1}" else "file"))
            }

            // The form pairs and file parts go out together as one multipart POST, and each
            // progress callback posts the share sent so far as a ThreadRequest.
            manager.upload(api.baseUrl + "/post.php", Method.POST, formList)
                    .add(*dataParts.toTypedArray())
                    .requestProgress { readBytes, totalBytes ->
                        // upload progress in percent
                        EventBus.getDefault().post(ThreadRequest(
                            (readBytes.toFloat() / totalBytes * 100).toInt(), "", "", ""
                        ))
                    }
                    .responseString { request, response, result ->

                        api.verbose(request)

                        when (result) {
                            is Result.Success -> {
                                val body = result.get()
                                // Any response containing "captcha" is reported as a captcha
                                // error. Other successful responses report the post's password and
                                // the new post's number, where the address answered names it:
                                // "res/<thread>.html#<post>" gives the post, "res/<thread>.html" the
                                // thread, anything else "".
                                if (body.contains("captcha")) {
                                    EventBus.getDefault().post(ThreadRequest(101, "", "captcha", ""))
                                } else {
                                    // For a final address ending "res/123.html#456", group 1 is
                                    // "123" and group 3 is "456"; for "res/123.html" group 3 does
                                    // not match.
                                    val postMatch = Regex("res/([0-9]+)\\.html(#([0-9]+))?").find(response.url.toString())
                                    // Kotlin yields "" for an optional group that did not match,
                                    // which is why ifEmpty falls back to the thread number; no
                                    // match at all gives "".
                                    val postId = postMatch?.groupValues?.get(3)?.ifEmpty { postMatch.groupValues[1] } ?: ""
                                    // A refused post stays on post.php with the site's error page, whose h2
                                    // names the reason (as deletePost reads it); that text is the error.
                                    val refusal = if (postMatch == null) Jsoup.parseBodyFragment(body).body().getElementsByTag("h2").text() else ""
                                    // The password is passed on only when there is no refusal
                                    // text, so a refused post never reports one.
                                    EventBus.getDefault().post(ThreadRequest(101, postId, refusal, if (refusal == "") postPassword else ""))
                                }
                            }
                            is Result.Failure -> {
                                // Transport and HTTP failures end the upload the same way as the
                                // other outcomes, with the Fuel error text as the message.
                                EventBus.getDefault().post(ThreadRequest(101, "", "Error: ${result.error}", ""))
                            }
                        }
                    }
        }

        @JvmStatic
        fun getCatalogJsonUrl(api: VichanApi, board: String): String {
            // Board "/b/" gives baseUrl + "/b/catalog.json".
            return api.baseUrl + board + "catalog.json"
        }

        @JvmStatic
        fun fetchCatalog(api: VichanApi, board: String, context: Context): List<Post> {
            val url = api.getCatalogUrl(board)
            // responseString() without a handler runs synchronously, so this function must not be
            // called on the main thread.
            val (_, _, result) = url.httpGet().responseString()

            // On any error the caller gets an empty list, and the event carries -1 when the host
            // name could not be resolved, or the HTTP status otherwise.
            if (result.component2() != null) {
                val respError = result.component2()!!
                if (respError.exception is UnknownHostException)
                    EventBus.getDefault().post(NetworkError(-1))
                else
                    EventBus.getDefault().post(NetworkError(respError.response.statusCode))
                return listOf()
            }

            var resJson: String? = null

            when (result) {
                is Result.Success -> {
                    resJson = result.value as? String
                }
                is Result.Failure -> {
                    resJson = result.error as? String
                }
            }

            // The catalog JSON is an array of pages, each with its own thread list; these are
            // flattened into one list in page order.
            val posts = Gson().fromJson(resJson, Array<EightChanCatalog>::class.java)
            val postList = mutableListOf<Post>()
            posts.map { postList.addAll(it.threads as MutableList<EightChanPost>) }
            // The same list object goes to PostParser and is then returned, so whatever parse does
            // to those posts shows up in the result.
            val postParser = PostParser(postList as MutableList<EightChanPost>, board, api)
            postParser.parse(context)
            return postList
        }

        @JvmStatic
        fun getThreadJsonUrl(api: VichanApi, board: String, thread: String): String {
            // Board "/b/" and thread "123" give baseUrl + "/b/res/123.json".
            return api.baseUrl + board + "res/" + thread + ".json"
        }

        @JvmStatic
        fun fetchThread(api: VichanApi, board: String, thread: String, context: Context): List<Post> {
            val url = api.getThreadJsonUrl(board, thread)
            val (_, _, result) = url.httpGet().responseString()

            // Errors are handled as in fetchCatalog: NetworkError with -1 or the status code, then
            // an empty list.
            if (result.component2() != null) {
                val respError = result.component2()!!
                if (respError.exception is UnknownHostException)
                    EventBus.getDefault().post(NetworkError(-1))
                else
                    EventBus.getDefault().post(NetworkError(respError.response.statusCode))
                return listOf()
            }

            var resJson: String? = null

            when (result) {
                is Result.Success -> {
                    resJson = result.value as? String
                }
                is Result.Failure -> {
                    resJson = result.error as? String
                }
            }

            // The thread JSON is one object whose posts list holds every post, the opening post
            // included; that list is parsed and returned unchanged in identity.
            val thread8chan = Gson().fromJson(resJson, EightChanThread::class.java)
            val postParser = PostParser(thread8chan.posts, board, api)
            postParser.parse(context)
            return thread8chan.posts
        }

        @JvmStatic
        fun fetchBoardTitle(api: VichanApi, board: String): String? {
            var title: String? = null
            // The board's HTML front page is scraped because the title is read from its header,
            // not from any JSON.
            val url = "${api.baseUrl}/$board/index.html"

            val (_, _, result) = url.httpGet().responseString()
            val (data, respError) = result

            if (respError == null) {
                // data is present whenever respError is null, which is what makes the !! hold.
                val html = Jsoup.parseBodyFragment(data!!.toString()).body()
                val header = html.selectFirst("header")
                val headerTitle = header.selectFirst("h1").text()
                // A header such as "/b/ - Random" yields "Random"; a header without " - " is used
                // whole. On any request error the result stays null.
                title = if (headerTitle.contains(" - "))
                    headerTitle.split(" - ")[1]
                else
                    headerTitle
            }

            return title
        }

        @JvmStatic
        fun fetchBoards(api: VichanApi): List<ChanBoard>? {
            // The site's root page is fetched because its board list is read from HTML.
            val (_, _, result) = ("" + api.baseUrl).httpGet().responseString()
            val (data, respError) = result

            return if (respError == null) {
                // Only links inside span.sub within div.boardlist are considered.
                val html = Jsoup.parseBodyFragment(data!!.toString()).body().selectFirst("div.boardlist").select("span.sub a")
                val chanBoards = html.mapNotNull {
                    var chanBoard: ChanBoard? = null
                    // Links without a title attribute are dropped by mapNotNull; the rest map link
                    // text and title into the first two ChanBoard fields, with no description and
                    // sfw set true.
                    if (it.attributes().hasKey("title")) {
                        chanBoard = ChanBoard(it.text(), it.attr("title"), desc = null, sfw = true)
                    }
                    chanBoard
                }
                chanBoards
            } else
                null
        }

    }
}
