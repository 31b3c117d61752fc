/*
 * Implements a chan client for 420chan. It fetches board lists, catalogs and threads from the JSON
 * API, builds thread, thumbnail, image and report URLs, and submits posts. All members live in the
 * companion object, so callers use it as a single shared ChanClient, and the mutable protocol
 * prefix applies to most built URLs. The fetch methods block and return data directly. Posting
 * returns at once and reports its outcome only through EventBus: code-101 ThreadRequest events
 * carry the final result, and NetworkError carries a status code, or -1 when the host is unknown.
 */
package one.phobos.omnichan.api

import android.content.Context
import android.net.Uri
import android.text.Html

import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson

import java.io.IOException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.UUID

import one.phobos.omnichan.activities.ImageData
import one.phobos.omnichan.event.NetworkError
import one.phobos.omnichan.event.ThreadRequest
import one.phobos.omnichan.image.ProgressRequestBody
import one.phobos.omnichan.models.Catalog
import one.phobos.omnichan.models.ChanBoard
import one.phobos.omnichan.models.NewPost
import one.phobos.omnichan.models.Post
import one.phobos.omnichan.models.PostImageData
import one.phobos.omnichan.models.PostParser
import one.phobos.omnichan.models.Thread

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.json.JSONArray
import org.jsoup.Jsoup

class FourTwentyChan {
    /**
     * Forwards each status code reported by ProgressRequestBody as a ThreadRequest with empty text
     * fields; final posting results use code 101 instead.
     */
    private class ListenerImpl: ProgressRequestBody.EventListener {
        override fun onStatus(code: Int) {
            EventBus.getDefault().post(ThreadRequest(code, "", "", ""))
        }
    }

    companion object Chan420Api : ChanClient, AnkoLogger {
        /**
         * Backing field for protocol. The thread, report and token URLs hard-code their scheme, so
         * changing protocol does not affect them.
         */
        private var scheme = "https://"
        private val version = 1

        override var protocol: String get() {return scheme} set(value) {scheme = value}
        val listener: ProgressRequestBody.EventListener = ListenerImpl()
        /**
         * Site paths that are not boards; matchesBoardUrl checks a board name against these by
         * exact string match.
         */
        val reservedPaths = listOf("rules", "news", "faq", "pass", "legal", "contests", "flash",
                "frames", "japanese", "feedback", "bans", "banned", "contests/bannerwin",
                "contests/imagewin", "contests/iconwin", "contests/logoreduxwin", "contests/logowin",
                "blotter", "news?all", "advertise", "press", "contact")
        /**
         * Always 1, taken from version, so the client exposes a single page.
         */
        override val pageCount: Int get() {return version}

        /**
         * Blocking request. It returns the matching title, "" when the request fails, and null
         * when the request succeeds but no entry's board equals the argument.
         */
        override fun fetchBoardTitle(board: String): String? {
            val response = ("$protocol" + "api.420chan.org/boards.json").httpGet().responseJson()
            when(response.third) {
                is Result.Success -> {
                    val boards = response.third.get().obj().get("boards") as JSONArray
                    // An empty array gives the range 0..-1, so the loop body never runs and the
                    // method falls through to null.
                    for(i in 0..(boards.length() - 1)) {
                        val current = boards.getJSONObject(i)
                        val thisBoard = current["board"]
                        if(thisBoard == board) {
                            // The cast throws if the JSON title is not a string.
                            return current["title"] as String
                        }
                    }
                }
                is Result.Failure -> {
                    return ""
                }
            }
            return null
        }

        /**
         * Blocking request that returns null on failure. Titles pass through Html.fromHtml, so
         * HTML entities become plain text.
         */
        override fun getBoards(): List<ChanBoard>? {
            val response = ("$protocol" + "api.420chan.org/boards.json").httpGet().responseJson()
            when(response.third) {
                is Result.Success -> {
                    val boardArray = response.third.get().obj().get("boards") as JSONArray
                    val out = mutableListOf<ChanBoard>()
                    for(i in 0..(boardArray.length() - 1)) {
                        val current = boardArray.getJSONObject(i)
                        val mboard = current["board"] as String
                        val mtitle = current["title"] as String
                        // True only when nws_board holds the integer 0; any other value gives
                        // false.
                        val isnws = (current["nws_board"] == 0)
                        out.add(ChanBoard(mboard, Html.fromHtml(mtitle).toString(), null, isnws))
                    }
                    return out
                }
                is Result.Failure -> {
                    return null
                }
            }

        }

        /**
         * Every board and page gets an empty spoiler URL.
         */
        override fun getSpoilerUrl(board: String, page: Int): String {
            return ""
        }

        override fun getReportUrl(board: String, thread: String): Uri {
            // Fixed https host on port 8443. The thread goes into postId, the board is appended to
            // the encoded location, and a millisecond timestamp in _ makes each URL differ.
            return Uri.parse("https://boards.420chan.org:8443/narcbot/ajaxReport.jsp?postId=${thread}&reason=RULE_VIOLATION&note=&location=https%3A//boards.420chan.org${board}&_=${System.currentTimeMillis()}")
        }

        override fun getThreadUrl(board: String, thread: String, post: String?): String {
            // http://boards.420chan.org/b/res/7949.php#i7955
            val base = "http://boards.420chan.org${board}res/${thread}.php"
            // A null post, or one equal to the thread number, points at the thread itself with no
            // anchor.
            return if(post == null || post == thread) {
                base
            } else {
                base + "#i" + post
            }
        }

        override fun getThumbnailUrl(board: String, post: PostImageData): String {
            // Example: board "/b/" and filename "123" give protocol +
            // "boards.420chan.org/b/thumb/123s.jpg".
            return protocol + "boards.420chan.org" + board + "thumb/" + post.filename + "s.jpg"
        }

        override fun getImageUrl(board: String, post: PostImageData): String {
            // Example: board "/b/", filename "123" and ext ".png" give protocol +
            // "boards.420chan.org/b/src/123.png".
            return protocol + "boards.420chan.org" + board + "src/" + post.filename + post.ext
        }

        /**
         * Any URL on the board host matches. Otherwise a board matches unless it is reserved, so
         * "faq" gives false and "b" gives true.
         */
        override fun matchesBoardUrl(url: String, board: String): Boolean {
            if (url.contains("boards.420chan.org")) {
                return true
            }
            if (!reservedPaths.contains(board)) {
                return true
            }
            return false
        }

        /**
         * Returns immediately. Success and every failure arrive later as ThreadRequest events with
         * code 101.
         */
        override fun makePost(postData: NewPost, pass: String, captcha: String, images: List<ImageData>?, headers: Boolean, files: List<Pair<String, String>>?) {
            val requestBuilder = Request.Builder()
            // A 32-character hex string, sent back in the success event's fourth field so the
            // caller can tell its own post apart.
            val shared = UUID.randomUUID().toString().replace("-", "") // token
            // A posting token is fetched first; the form is only sent once it arrives
            "https://boards.420chan.org/bunker/".httpPost(listOf("t" to postData.time)).responseJson { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        // Nothing is posted when the token request fails, and the post ends with
                        // its error
                        EventBus.getDefault().post(ThreadRequest(101, "", "Error: ${result.error.message}", ""))
                    }
                    is Result.Success -> {
                        // The token response's "response" string goes into the "fart" form field;
                        // without one, nothing is posted and the post ends with an error.
                        val postpath = result.get().obj().opt("response") as? String
                        if (postpath == null) {
                            EventBus.getDefault().post(ThreadRequest(101, "", "Error: No posting token received", ""))
                            // Exits only the token callback, so no form is built or sent.
                            return@responseJson
                        }
                        val formBody = MultipartBody.Builder()
                        formBody.setType(MultipartBody.FORM)
                        // Slashes are stripped, e.g. "/b/" becomes "b".
                        formBody.addFormDataPart("board", postData.board.replace("/", ""))
                        formBody.addFormDataPart("task", "post")
                        formBody.addFormDataPart("password", "<post-password>")
                        formBody.addFormDataPart("link", "")
                        formBody.addFormDataPart("field1", "")
                        formBody.addFormDataPart("field4", postData.comment)
                        formBody.addFormDataPart("fart", postpath)
                        // Thread "index" means a new thread: the subject goes in field3 and no
                        // parent is sent. A reply sends parent instead, and the subject is
                        // dropped.
                        if(postData.thread == "index") {
                            formBody.addFormDataPart("field3", postData.subject)
                        } else {
                            formBody.addFormDataPart("parent", postData.thread)
                        }
                        // Only the first image is attached
                        if(images != null && images.firstOrNull() != null) {
                            val image = images[0]
                            val fileBody = image.file
                            // Every attachment is sent as octet-stream under the file's own name,
                            // whatever its real type.
                            val mediaType = MediaType.parse("application/octet-stream")
                            formBody.addFormDataPart("file", fileBody.name, RequestBody.create(mediaType, fileBody))
                        }
                        val url = this.protocol + "boards.420chan.org" + postData.board + "taimaba.pl"
                        requestBuilder.url(url)
                        // The wrapper reports upload status through listener while the body is
                        // written.
                        requestBuilder.post(ProgressRequestBody(formBody.build(), listener))
                        requestBuilder.header("User-Agent", "ChanOS/0.1")
                        val request = requestBuilder.build()
                        // A new client is built for each post. enqueue runs the call
                        // asynchronously, and the callbacks run on OkHttp's thread.
                        OkHttpClient.Builder().build().newCall(request).enqueue( object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                e.printStackTrace()
                                EventBus.getDefault().post(ThreadRequest(101, "", if (e.message != null) e.message as String else "IOException", ""))
                            }

                            override fun onResponse(call: Call, response: okhttp3.Response) {
                                // The body can be read only once; a missing body is treated as "".
                                val result = response.body()?.string() ?: ""
                                if(!response.isSuccessful) {
                                    // The event is posted before the throw, so subscribers still
                                    // get the HTTP status message even though the callback then
                                    // ends with an exception.
                                    EventBus.getDefault().post(ThreadRequest(101, "", response.message(), ""))
                                    throw IOException("Unexpected code $response")
                                } else if(result.contains("errormessage")) {
                                    // The error text is the first child of div#errormessage, e.g.
                                    // "Flood detected" becomes "Error: Flood detected"; text
                                    // already starting with "Error" is kept as is.
                                    var errmsg = Jsoup.parseBodyFragment(result).body().selectFirst("div#errormessage").child(0).text()
                                    if (!errmsg.startsWith("Error")) {
                                        errmsg = "Error: $errmsg"
                                    }
                                    EventBus.getDefault().post(ThreadRequest(101, "", errmsg, ""))
                                } else if(result.contains("errmsg")){
                                    // A page containing "errmsg" is reported with the bare text
                                    // "IP".
                                    EventBus.getDefault().post(ThreadRequest(101, "", "IP", ""))
                                } else {
                                    // Success is signalled by empty error text plus the token made
                                    // before the request.
                                    EventBus.getDefault().post(ThreadRequest(101, "", "", shared))
                                }
                            }

                        })
                    }
                }
            }
        }

        override fun deletePost(board: String, thread: String, post: String, password: String) {
            // No request is made; every call ends with this error event.
            EventBus.getDefault().post(ThreadRequest(101, "", "420Chan doesn't support deleting posts, sorry!", ""))
        }

        /**
         * Blocking request. On failure it posts a NetworkError and returns an empty list, so
         * callers cannot tell a failure from an empty board by the return value.
         */
        override fun fetchCatalog(board: String, context: Context): List<Post> {
            val response = ("$protocol" + "api.420chan.org${board}catalog.json").httpGet().responseString()
            when(response.third) {
                is Result.Failure -> {
                    // component2 is the error, which is always present on the Failure branch; the
                    // -1 code marks an unknown host.
                    if(response.third.component2()!!.exception is UnknownHostException) {
                        EventBus.getDefault().post(NetworkError(-1))
                        return listOf()
                    }
                    EventBus.getDefault().post(NetworkError(response.third.component2()!!.response.statusCode))
                    return listOf()
                }
                is Result.Success -> {
                    val json = Gson()
                    // The catalog is an array of pages, each with its own threads.
                    val list: Array<Catalog> = json.fromJson(response.third.get(), Array<Catalog>::class.java)
                    val out = ArrayList<Post>()
                    // map is used only for its side effect of appending each page's threads in
                    // page order; its result is ignored.
                    val unused = list.map { out.addAll(it.threads) }
                    // The parser runs over the flattened list before that same list is returned.
                    PostParser(out, board, this).parse(context)
                    return out
                }
            }
        }

        override fun fetchThread(board: String, thread: String, context: Context): List<Post> {
            // Example: board "/b/" and thread "7949" give protocol +
            // "api.420chan.org/b/res/7949.json".
            val response = ("$protocol" + "api.420chan.org${board}res/${thread}.json").httpGet().responseString()
            when(response.third) {
                is Result.Failure -> {
                    if(response.third.component2()!!.exception is UnknownHostException) {
                        EventBus.getDefault().post(NetworkError(-1))
                        return listOf()
                    }
                    EventBus.getDefault().post(NetworkError(response.third.component2()!!.response.statusCode))
                    return listOf()
                }
                is Result.Success -> {
                    val json = Gson()
                    val threadc: Thread = json.fromJson(response.third.get(), Thread::class.java)
                    // The parser runs over the thread's own posts list, which is then returned.
                    PostParser(threadc.posts, board, this).parse(context)
                    return threadc.posts
                }
            }
        }
    }
}
