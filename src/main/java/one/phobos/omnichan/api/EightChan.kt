/*
 * Implements the app's ChanClient contract for one image board. It builds report, thread, spoiler,
 * thumbnail and media URLs from a board path and post fields, fetches the catalog, threads, board
 * list and board titles as JSON, and sends new posts and deletions. Everything lives on the
 * companion object, so callers use the class itself as one shared client, and most URL builders
 * read the single mutable protocol. The fetch methods block and return their results, while
 * posting and deletion run asynchronously and answer only through EventBus events.
 */
package one.phobos.omnichan.api

import android.content.Context
import android.net.Uri
import com.github.kittinunf.fuel.json.responseJson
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
import org.jetbrains.anko.error
import org.jsoup.Jsoup
import org.json.JSONObject
import java.net.UnknownHostException
import java.util.UUID

class EightChan {

    /**
     * Also an AnkoLogger, which is what the error(...) calls in deletePost log through.
     */
    companion object : ChanClient, AnkoLogger {
        override var protocol = "https://"

        @Suppress("PropertyName")
        override val pageCount = 5

        // The site's own pages, such as 8ch.net/boards.html, which are no board.
        private val hostPattern = Regex("8ch.net/[a-zA-Z]+\\.html")

        /**
         * Slashes are stripped from the board path, so "/b/" becomes "b", and the thread number is
         * sent as the post to report.
         */
        override fun getReportUrl(board: String, thread: String): Uri {
            return Uri.parse(
                    protocol + "8ch.net/report.php" +
                    "?board=" + board.replace("/", "") +
                    "&post=delete_" + thread
            )
        }

        /**
         * Expects the board with both slashes, e.g. board "/b/", thread "5", post "7" gives
         * ".../b/res/5.html#7". The anchor is dropped when post is null or equals the thread,
         * since that is the opening post.
         */
        override fun getThreadUrl(board: String, thread: String, post: String?): String {
            val host = "http://8ch.net"

            return host + board + "res/" + thread + ".html" +
                    (if (post != null && post != thread) ("#" + post) else "")
        }

        override fun getSpoilerUrl(board: String, page: Int): String {
            val host = protocol

            return host + "media.8ch.net/static/assets" + board + "spoiler.png"
        }

        override fun getThumbnailUrl(board: String, post: PostImageData): String {
            return buildThumbnailUrl(board, post.tim, post.ext, post.md5)
        }

        /**
         * Video files have only still thumbnails, so ".webm" and ".mp4" are mapped to ".jpg"
         * before the rest of the choice is made.
         */
        fun buildThumbnailUrl(board: String, tim: String, _ext: String, md5: String): String {
            val ext = if ((_ext == ".webm" || _ext == ".mp4")) ".jpg" else _ext
            val host = protocol

            // Short tim values sit under the board's own thumb folder, and longer ones under the
            // shared file_store folder. For example, board "/b/", a 13-character tim and ".webm"
            // give "<host>/b/thumb/<tim>.jpg". A non-empty md5 also forces ".jpg" there, while a
            // long tim keeps the mapped extension.
            return if (ext == ".pdf")
                host + "8ch.net/static/file.png"
            else if (tim.length <= 16) {
                if (_ext == ".webm" || md5 != "") {
                    host + "media.8ch.net" + board + "thumb/" + tim + ".jpg"
                } else {
                    host + "media.8ch.net" + board + "thumb/" + tim + ext
                }
            } else
                host + "media.8ch.net/file_store/thumb/" + tim + ext
        }

        /**
         * Same split as the thumbnails: a tim of up to 15 characters is served from the board's
         * src folder, and a longer one from file_store. The original extension is kept in both
         * cases.
         */
        override fun getImageUrl(board: String, post: PostImageData): String {
            val host = protocol

            return if (post.tim.length <= 15) {
                if (post.ext == ".webm" || post.ext == ".mp4") {
                    host + "media.8ch.net" + board + "src/" + post.tim + post.ext
                } else {
                    host + "media.8ch.net" + board + "src/" + post.tim + post.ext
                }
            } else
                host + "media.8ch.net/file_store/" + post.tim + post.ext
        }

        /**
         * The form mirrors the board's own delete form: the field "delete_<post>" set to "on"
         * selects the post, and the password must match the one sent when posting. The referer
         * points at the thread page.
         */
        override fun deletePost(board: String, thread: String, post: String, password: String) {
            "https://8ch.net/post.php".httpPost(listOf(
                    "board" to "" + board.replace("/", ""),
                    "delete_" + post to "on",
                    "password" to password,
                    "delete" to "Delete",
                    "reason" to ""
            ))
                    .header(Pair("referer", "https://8ch.net" + board + "res/" + thread + ".html"))
                    .responseString { request, response, result ->
                        when (result) {
                            is Result.Failure -> {
                                // The failure branch logs the exception, the request, the
                                // response, its Location header and the result before deciding
                                // which event to post.
                                error(result.getException())
                                error(request)
                                error(response)
                                error(response.headers["Location"])
                                error(result)

                                // the board answers a successful delete with a redirect
                                if (response.statusCode == 303) {
                                    EventBus.getDefault().post(ErrorResult(true, ""))
                                } else {
                                    EventBus.getDefault().post(ThreadRequest(101, "", "Error: " + result.error.toString(), ""))
                                }
                            }
                            is Result.Success -> {
                                // A successful response can still carry a board error page. The
                                // text of its h2 heading becomes the ErrorResult message, and any
                                // body without "Error" counts as success.
                                val body = result.get()
                                if (body.contains("Error")) {
                                    val error = Jsoup.parseBodyFragment(body).body().getElementsByTag("h2").text()
                                    EventBus.getDefault().post(ErrorResult(false, error))
                                } else {
                                    EventBus.getDefault().post(ErrorResult(true, ""))
                                }
                            }
                        }
                    }
        }

        override fun makePost(postData: NewPost, pass: String, captcha: String, images: List<ImageData>?, headers: Boolean,
                              extraFields: List<Pair<String, String>>?) {
            // A UUID without dashes has 32 hex characters, so the post password is its first 10.
            // It is sent with the form and handed back in the success event.
            var randPass = UUID.randomUUID().toString().replace("-","")
            randPass = randPass.substring(0, 10)

            val postFields = mutableListOf(
                    "board" to postData.board.replace("/", ""),
                    "name" to postData.name,
                    "email" to postData.email,
                    "subject" to postData.subject,
                    "body" to postData.comment,
                    "embed" to "",
                    "password" to randPass,
                    "json_response" to "1",
                    "file" to "undefined"
            )

            // A non-empty captcha must be "cookie_text". It is split on "_", with the first piece
            // sent as the cookie and the second as the text.
            if (captcha != "") {
                val captchaSplit = captcha.split("_")
                val captchaCookie = captchaSplit[0]
                val captchaText = captchaSplit[1]

                postFields.add(Pair("captcha_text", captchaText))
                postFields.add(Pair("captcha_cookie", captchaCookie))
            }

            var refThread = "res/" + postData.thread

            // The thread value "index" marks a new thread. It then sends "New Thread" with page 1
            // and makes the referer the board index instead of a res page.
            if (postData.thread == "index") {
                postFields.add(Pair("post", "New Thread"))
                postFields.add(Pair("page", "1"))
                refThread = "index"
            } else {
                postFields.add(Pair("thread", postData.thread))
                postFields.add(Pair("post", "New Reply"))
            }

            // A fresh FuelManager is built, so these base headers apply only to this upload and
            // not to the shared default manager.
            val manager = FuelManager()
            manager.baseHeaders = mapOf(
                    Pair("Host", "sys.8ch.net"),
                    Pair("Origin", protocol + "8ch.net"),
                    Pair("Referer", protocol + "8ch.net" + postData.board + refThread + ".html"),
                    Pair("User-Agent", "ChanOS/0.1")
            )

            val dataParts = mutableListOf<DataPart>()

            // The first image is sent as "file", and later ones as "file2", "file3" and so on, by
            // index plus one.
            images?.forEachIndexed { index, image ->
                val key = if (index > 0) "file" + (index + 1) else "file"
                dataParts.add(FileDataPart(image.file, key))
            }

            manager.upload(protocol + "sys.8ch.net/post.php", Method.POST, postFields)
                    .add(*dataParts.toTypedArray())
                    .requestProgress { readBytes, totalBytes ->
                        val progress = readBytes.toFloat() / totalBytes.toFloat()
                        EventBus.getDefault().post(ThreadRequest((progress * 100).toInt(), "", "", ""))
                    }
                    .responseJson { _, _, result ->
                        result.fold({ r ->
                            when {
                                // The checks search the raw response text in order, so the first
                                // keyword found decides. A reply containing both "mistyped" and
                                // "captcha" reports "verification", and one containing "banned"
                                // never reaches the generic "error" branch.
                                r.content.contains("requested") || r.content.contains("mistyped") ->
                                    EventBus.getDefault().post(ThreadRequest(101, "", "verification", ""))
                                r.content.contains("captcha") -> EventBus.getDefault().post(ThreadRequest(101, "", "captcha", ""))
                                r.content.contains("banned") -> EventBus.getDefault().post(ThreadRequest(101, "", "Error: You are banned.", ""))
                                r.content.contains("error") -> EventBus.getDefault().post(ThreadRequest(101, "", "Error: " + r.obj().get("error"), ""))
                                else -> {
                                    // Only a reply matching none of the keywords is read as
                                    // success. Its "id" must be a JSON string for the cast to
                                    // hold.
                                    val postId = r.obj().get("id") as String
                                    EventBus.getDefault().post(ThreadRequest(101, postId, "", randPass))
                                }
                            }
                        }, { error ->
                            EventBus.getDefault().post(ThreadRequest(101, "", "Error: " + error.toString(), ""))
                        })
                    }
        }

        /**
         * Blocks the calling thread, since responseString() is called without a handler.
         */
        override fun fetchCatalog(board: String, context: Context): List<Post> {
            val host = protocol

            val (_, _, result) = "${host}8ch.net${board}catalog.json"
                    .httpGet().responseString()

            // The return inside fold leaves fetchCatalog itself with the parsed posts. The
            // emptyList below is reached only after the failure lambda runs.
            result.fold({ r ->
                val json = Gson().fromJson(r, Array<EightChanCatalog>::class.java)

                val posts: MutableList<Post> = mutableListOf()

                // The catalog is an array of pages, each with its threads. They are flattened in
                // page order into one list of opening posts before parsing.
                json.map { b ->
                    posts.addAll(b.threads as MutableList<EightChanPost>)
                }

                PostParser(posts, board, this).parse(context)

                return posts
            }, { error ->
                if (error.exception is UnknownHostException) {
                    // A host that cannot be resolved is reported as -1, and any other failure by
                    // the HTTP status of the response.
                    EventBus.getDefault().post(NetworkError(-1))
                } else {
                    EventBus.getDefault().post(NetworkError(error.response.statusCode))
                }
            })

            return emptyList()
        }

        /**
         * Same blocking fetch-and-fold pattern as fetchCatalog, but it reads one thread's JSON and
         * returns every post in it.
         */
        override fun fetchThread(board: String, thread: String, context: Context): List<Post> {
            val (_, _, result) = "${protocol}8ch.net${board}res/${thread}.json"
                    .httpGet().responseString()

            result.fold({ r ->
                val posts = Gson().fromJson(r, EightChanThread::class.java)

                PostParser(posts.posts, board, this).parse(context)

                return posts.posts as MutableList<out Post>
            }, { error ->
                if (error.exception is UnknownHostException) {
                    EventBus.getDefault().post(NetworkError(-1))
                } else {
                    EventBus.getDefault().post(NetworkError(error.response.statusCode))
                }
            })

            return listOf()
        }

        /**
         * Returns null on any request failure, so callers can tell a failed lookup from a board
         * whose title is empty.
         */
        override fun fetchBoardTitle(board: String): String? {
            val (_, _, boards) = (protocol + "8ch.net/settings.php?board=" + board).httpGet().responseJson()

            val (boardsJson, error) = boards

            return if (error == null) {
                boardsJson!!.obj().getString("title") ?: ""
            } else {
                null
            }
        }

        /**
         * The board argument is not used. A URL counts as a board link unless it is a DNSBL bypass
         * page or a top-level site page. For example, ".../b/res/5.html" passes because "b/" stops
         * the pattern right after the host.
         */
        override fun matchesBoardUrl(url: String, board: String): Boolean {
            if (url.contains("dnsbls_bypass")) return false

            return !hostPattern.containsMatchIn(url)
        }

        /**
         * Blocking like the other fetches. It returns null when the request or JSON parsing fails,
         * instead of an empty list.
         */
        override fun getBoards(): MutableList<ChanBoard>? {
            val (_, _, boards) = (protocol + "8ch.net/boards.json").httpGet().responseJson()

            val (boardsJson, error) = boards

            return if (error == null) {
                val boardsArray = boardsJson!!.array()
                val out: MutableList<ChanBoard> = mutableListOf()

                // Walks every entry of the JSON array, from 0 to length minus 1. An empty array
                // yields an empty list.
                for (i in 0..(boardsArray.length() - 1)) {
                    val boardsObject: JSONObject = boardsArray.getJSONObject(i)

                    // uri, title and subtitle must be JSON strings for these casts. sfw is true
                    // only when the field equals the string "1".
                    out.add(ChanBoard(boardsObject.get("uri") as String, boardsObject.get("title") as String,
                            boardsObject.get("subtitle") as String, (boardsObject.get("sfw") == "1")))
                }

                out
            } else {
                null
            }
        }
    }
}
