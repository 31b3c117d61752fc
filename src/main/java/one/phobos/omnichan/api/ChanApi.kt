/*
 * Talks to the image board's web hosts: it builds thread, image, thumbnail, spoiler and report
 * URLs, fetches catalog, thread and board-list JSON, and handles pass login and logout, posting
 * and deletion. All members live in a companion object that implements ChanClient, so callers use
 * the class itself, and the mutable protocol prefix is shared by most built URLs. The fetch
 * methods call Fuel's blocking responseString or responseJson and return data directly. Posting
 * and deletion finish in callbacks and report their outcome only as ThreadRequest, ErrorResult or
 * NetworkError events on the default EventBus.
 */
package one.phobos.omnichan.api

import android.content.Context
import android.net.Uri
import android.text.Html
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.github.kittinunf.result.getAs
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Request as OkHttpRequest
import one.phobos.omnichan.activities.ImageData
import one.phobos.omnichan.event.ErrorResult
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
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.verbose
import org.json.JSONArray
import org.jsoup.Jsoup
import java.io.IOException
import java.net.HttpCookie
import java.net.UnknownHostException
import java.util.Random
import java.util.UUID

class ChanApi {
	companion object : ChanClient, AnkoLogger {
		/**
		 * Mutable and prefixed to most hosts; getReportUrl, getThreadUrl and deletePost use fixed
		 * schemes instead.
		 */
		override var protocol: String = "https://"

		override val pageCount: Int = 1

		var passPin = ""
		var passUser = ""

		/**
		 * Forwards each status code that ProgressRequestBody reports during an upload to the bus
		 * as a ThreadRequest whose other three fields are empty.
		 */
		val listener: ProgressRequestBody.EventListener = object : ProgressRequestBody.EventListener {
			override fun onStatus(code: Int) {
				EventBus.getDefault().post(ThreadRequest(code, "", "", ""))
			}
		}

		/**
		 * Group 1 captures the text from "Error:" up to the " [Return]" link, so body text ending
		 * "Pass Error: Bad PIN [Return]" yields "Error: Bad PIN".
		 */
		val passErrorPattern = Regex("4chan Pass (Error: .*) \\[Return\\]")
		private val ipChangePattern = Regex("<span .* color: red; .*>(.* change IPs.).*\\[Return\\]")

		/**
		 * Path segments that are site pages rather than boards; matchesBoardUrl rejects them
		 * unless the URL is on the boards host.
		 */
		val nonBoardPages: List<String> = listOf(
				"rules",
				"news",
				"faq",
				"pass",
				"legal",
				"contests",
				"flash",
				"frames",
				"japanese",
				"feedback",
				"bans",
				"banned",
				"contests/bannerwin",
				"contests/imagewin",
				"contests/iconwin",
				"contests/logoreduxwin",
				"contests/logowin",
				"blotter",
				"news?all",
				"advertise",
				"press",
				"contact"
		)

		/**
		 * The board is concatenated directly, so it must carry both slashes: board "/g/" and
		 * thread "123" give ".../g/imgboard.php?mode=report&no=123".
		 */
		override fun getReportUrl(board: String, thread: String): Uri {
			return Uri.parse("https://sys.4chan.org" + board + "imgboard.php?mode=report&no=" + thread)
		}

		// Boards with custom spoiler images get one of them at random
		override fun getSpoilerUrl(board: String, pageCount: Int): String {
			// nextInt(pageCount) yields 0 to pageCount-1, so adding 1 gives 1 to pageCount; board
			// "/a/" with pageCount 3 can give "spoiler-a2.png", while zero or a negative count
			// gives the generic image.
			return when {
				pageCount > 0 -> {
					val page = (Random().nextInt(pageCount) + 1).toString()
					val boardShort = board.replace("/", "")
					protocol + "s.4cdn.org/image/spoiler-$boardShort$page.png"
				}
				else -> {
					protocol + "s.4cdn.org/image/spoiler.png"
				}
			}
		}

		/**
		 * For board "/g/", thread "10" and post "12" this gives ".../g/thread/10#p12"; a null post
		 * or post "10" gives the bare thread URL.
		 */
		override fun getThreadUrl(board: String, thread: String, post: String?): String {
			var url = "http://boards.4chan.org" + board + "thread/" + thread

			if (post != null && post != thread) {
				url += "#p$post"
			}

			return url
		}

		/**
		 * Thumbnails always use tim plus "s.jpg" whatever the original extension is, while
		 * getImageUrl appends post.ext, which must therefore include its dot.
		 */
		override fun getThumbnailUrl(board: String, post: PostImageData): String {
			return protocol + "i.4cdn.org" + board + post.tim + "s.jpg"
		}

		override fun getImageUrl(board: String, post: PostImageData): String {
			return protocol + "i.4cdn.org" + board + post.tim + post.ext
		}

		/**
		 * Any URL on the boards host matches whatever the board is; otherwise the board matches
		 * unless it equals an entry of nonBoardPages.
		 */
		override fun matchesBoardUrl(url: String, board: String): Boolean {
			return when {
				url.contains("boards.4chan.org") -> true
				else -> !nonBoardPages.contains(board)
			}
		}

		/**
		 * Classifies the auth page by its title. A "Failed" page yields the captured error, then
		 * the first span's text cut before "[", then a generic message. A "Success" page gives
		 * "Success!", and any other title, including that of an empty page, gives the connection
		 * message.
		 */
		fun parsePassMessage(html: String): String {
			val passDoc = Jsoup.parse(html)
			val passTitle = passDoc.title()
			val passMessage = passDoc.body().text()

			return when {
				passTitle.contains("Failed") -> {
					val match = passErrorPattern.find(passMessage)
					// For a span reading "Error: Bad PIN [Return]" this yields "Error: Bad PIN "
					// with its trailing space.
					val spanMessage = passDoc.body().selectFirst("span")?.text()?.split("[")?.first()

					match?.groupValues?.last()
							?: spanMessage
							?: "Error: Something went wrong, please try again"
				}
				passTitle.contains("Success") -> "Success!"
				else -> "Failed to connect. Please check your connection."
			}
		}

		/**
		 * Sends act=logout with the same headers as login; the call blocks and its response is
		 * discarded, so the caller gets no success signal.
		 */
		fun logout() {
			val manager = FuelManager()
			manager.baseHeaders = mapOf(
					"Host" to "sys.4chan.org",
					"Origin" to protocol + "sys.4chan.org",
					"Referer" to protocol + "sys.4chan.org/",
					"User-Agent" to "ChanOS/0.1",
					"Upgrade-Insecure-Requests" to "1"
			)

			manager.request(
					Method.POST,
					protocol + "sys.4chan.org/auth",
						listOf(
							"act" to "logout"
						)
				).responseString()
		}

		// Returns the pass_id cookie (empty when none was set) and a readable status message
		fun login(pass_id: String, pin: String): Pair<String, String> {
			// The headers are set on a fresh FuelManager, so they apply only to this request and
			// not to the default manager behind httpGet and httpPost.
			val manager = FuelManager()
			manager.baseHeaders = mapOf(
					"Host" to "sys.4chan.org",
					"Origin" to protocol + "sys.4chan.org",
					"Referer" to protocol + "sys.4chan.org/",
					"User-Agent" to "ChanOS/0.1",
					"Upgrade-Insecure-Requests" to "1"
			)

			val (_, headers, response) = manager.request(
					Method.POST,
					protocol + "sys.4chan.org/auth",
					listOf(
							"act" to "do_login",
							"id" to pass_id,
							"pin" to pin,
							"long_login" to "yes"
					)
			).responseString()

			// Each Set-Cookie header is parsed and the results flattened, since one header can
			// hold several cookies; a missing header leaves cookies null and the result empty.
			val cookies = headers.headers["Set-Cookie"]?.flatMap {
				HttpCookie.parse(it)
			}

			// A pass_id whose value is "0" is skipped, so only a non-zero value is returned.
			val cookie = cookies?.firstOrNull { it.name == "pass_id" && it.value != "0" }?.value ?: ""

			// A failed request has no page: parsing an empty one gives the connection message.
			val page = response.component1() ?: ""
			val result = parsePassMessage(page)

			verbose(page)

			return Pair(cookie, result)
		}

		/**
		 * Builds the multipart form, enqueues the upload and returns at once; every outcome
		 * arrives later as a ThreadRequest with code 101. Success carries the new id plus the uuid
		 * sent as pwd, which deletePost must later send as its password.
		 */
		override fun makePost(
				postData: NewPost,
				pass: String,
				captcha: String,
				images: List<ImageData>?,
				headers: Boolean,
				class_array: List<Pair<String, String>>?
		) {
			val client = OkHttpClient.Builder().build()
			val builder = OkHttpRequest.Builder()
			// A random 32 hex character value with its dashes removed; it is sent as pwd and
			// handed back on success.
			val uuid = UUID.randomUUID().toString().replace("-", "")
			val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("mode", "regist")
					.addFormDataPart("pwd", uuid)


			// Thread "index" starts a new thread and sends the subject; any other value is sent as
			// resto, the thread being replied to, and the subject is dropped.
			if (postData.thread == "index") {
				requestBody.addFormDataPart("sub", postData.subject)
			} else {
				requestBody.addFormDataPart("resto", postData.thread)
			}
			if (postData.flag != "") {
				requestBody.addFormDataPart("flag", postData.flag)
			}

			requestBody.addFormDataPart("MAX_FILE_SIZE", "4194304")
					.addFormDataPart("name", postData.name)
					.addFormDataPart("email", postData.email)
					.addFormDataPart("com", postData.comment)

			if (captcha != "") {
				requestBody.addFormDataPart("g-recaptcha-response", captcha)
			}

			// Only the first image is uploaded, as an octet-stream part under its own file name;
			// later entries are ignored.
			if (images?.firstOrNull() != null) {
				val file = images[0].file
				requestBody.addFormDataPart(
						"upfile",
						file.name,
						RequestBody.create(MediaType.parse("application/octet-stream"), file)
				)
			}

			builder.apply {
				url(protocol + "sys.4chan.org" + postData.board + "post")
				// Wrapping the body in ProgressRequestBody routes upload status codes to listener.
				post(ProgressRequestBody(requestBody.build(), listener))
				// The pass cookie is added only when a pass id is given.
				if (pass != ""){
					addHeader("Cookie", "pass_id=$pass")
				}
				header("User-Agent", "ChanOS/0.1")
			}

			val request = builder.build()
			client.newCall(request).enqueue(object : Callback {
				// Network failures become code 101 with the exception message, or "IOException"
				// when it has none.
				override fun onFailure(call: Call, e: IOException) {
					e.printStackTrace()
					val errorMessage = e.message ?: "IOException"
					EventBus.getDefault().post(ThreadRequest(101, "", errorMessage, ""))
				}

				// Checks run in order: the ban test precedes the generic "Error:" test because a
				// ban page also holds "Error:". Then a pass in use elsewhere gives the marker
				// "IP", then the #errmsg element's text is cut before "[". Any other page counts
				// as success.
				override fun onResponse(call: Call, response: okhttp3.Response) {
					val result = response.body()?.string() ?: ""

					verbose(result)

					if (!response.isSuccessful) {
						val error = response.message()
						EventBus.getDefault().post(ThreadRequest(101, "", error, ""))
						throw IOException("Unexpected code $response")
					} else {
						if (result.contains("Error:") && result.contains("banned")) {
							EventBus.getDefault().post(ThreadRequest(101, "", "Error: You are banned.", ""))
						} else if (result.contains("Error:")) {
							// Takes "Error:" plus following whitespace, word characters and
							// periods; "Error: You seem to have mistyped the CAPTCHA. Please try
							// again.<br>" stops just before "<".
							val error = Regex("Error:[\\s\\w\\.]+").find(result)

							EventBus.getDefault().post(ThreadRequest(101, "", error!!.value, ""))
						} else if (result.contains("This 4chan Pass is currently in use by another IP")) {
							EventBus.getDefault().post(ThreadRequest(101, "", "IP", ""))
						} else if (result.contains("errmsg")) {
							val error = Jsoup.parse(result).body().selectFirst("#errmsg").text().split("[").first()

							EventBus.getDefault().post(ThreadRequest(101, "", error, ""))
						} else {
							// New threads are found by "thread/<digits>", replies by "#p<digits>";
							// group 1 holds the digits, and no match gives an empty id.
							val responseId = when(postData.thread) {
								"index" -> "thread/([0-9]+)"
								else -> "#p([0-9]+)"
							}

							val threadMatch = Regex(responseId).find(result)

							val threadId = threadMatch?.groupValues?.get(1) ?: ""

							EventBus.getDefault().post(ThreadRequest(101, threadId, "", uuid))
						}
					}
				}
			})
		}


		/**
		 * A form field named by the post number with value "delete" selects the post, and pwd must
		 * equal the password sent when posting. A failed request becomes ThreadRequest 101, and a
		 * page containing "Error" becomes ErrorResult(false, matched text); otherwise the result
		 * is ErrorResult(true, "").
		 */
		override fun deletePost(board: String, thread: String, post: String, password: String) {
			("https://sys.4chan.org" + board + "imgboard.php")
					.httpPost(listOf(
							post to "delete",
							"mode" to "usrdel",
							"res" to thread,
							"pwd" to password
					)).responseString { _, _, result ->
				when (result) {
					is Result.Failure -> {
						val error = result.error
						EventBus.getDefault().post(ThreadRequest(101, "", "Error: $error", ""))
					}
					is Result.Success -> {
						val responseString = result.get()
						if (responseString.contains("Error")) {
							val error = Regex("Error:[\\s\\w\\.]+").find(responseString)

							EventBus.getDefault().post(ErrorResult(false, error!!.value))
						} else {
							EventBus.getDefault().post(ErrorResult(true, ""))
						}
					}
				}
			}
		}

		/**
		 * Blocks until done. On failure it posts NetworkError with -1 for an unknown host or the
		 * HTTP status otherwise, and returns an empty list. The catalog is an array of pages, each
		 * holding threads, which are flattened in page order.
		 */
		override fun fetchCatalog(board: String, context: Context): List<Post> {
			val (_, _, result) = (protocol + "a.4cdn.org" + board + "catalog.json")
					.httpGet()
					.responseString()

			result.component2()?.let {
				val error = if (it.exception is UnknownHostException) -1 else it.response.statusCode
				EventBus.getDefault().post(NetworkError(error))
				return emptyList()
			}

			val responseString = result.getAs<String>()

			val catalog = Gson().fromJson(responseString, Array<Catalog>::class.java)
			val posts = arrayListOf<Post>()
			catalog.forEach { page -> posts.addAll(page.threads) }

			// PostParser runs over the same list that is then returned.
			val postParser = PostParser(posts, board, this)

			postParser.parse(context)

			return posts
		}

		/**
		 * Same failure handling as fetchCatalog; the JSON is one object whose posts list is parsed
		 * and returned.
		 */
		override fun fetchThread(board: String, thread: String, context: Context): List<Post> {
			val (_, _, result) = (protocol + "a.4cdn.org" + board + "thread/" + thread + ".json")
					.httpGet()
					.responseString()

			result.component2()?.let {
				val error = if (it.exception is UnknownHostException) -1 else it.response.statusCode
				EventBus.getDefault().post(NetworkError(error))
				return emptyList()
			}

			val responseString = result.getAs<String>()
			val posts = Gson().fromJson(responseString, Thread::class.java)
			val postParser = PostParser(posts.posts, board, this)

			postParser.parse(context)

			return posts.posts
		}

		/**
		 * A failed request returns "" while a board not found returns null, so callers can tell
		 * the two apart; board is compared as given with each entry's "board" field.
		 */
		override fun fetchBoardTitle(board: String): String? {
			val (_, _, result) = (protocol + "a.4cdn.org/boards.json")
					.httpGet()
					.responseJson()

			result.component2()?.let { return "" }

			val responseJson = result.get().obj().get("boards") as JSONArray

			for (i in 0 until responseJson.length()) {
				val boardJson = responseJson.getJSONObject(i)

				if (boardJson.get("board") == board) {
					return boardJson.get("title") as String
				}
			}

			return null
		}

		/**
		 * A failed request returns null. Only a ws_board value equal to 1 marks a board worksafe,
		 * and meta_description is HTML-decoded with Html.fromHtml before it is stored.
		 */
		override fun getBoards(): List<ChanBoard>? {
			val (_, _, result) = (protocol + "a.4cdn.org/boards.json")
					.httpGet()
					.responseJson()

			result.component2()?.let { return null }

			val responseJson = result.get().obj().get("boards") as JSONArray
			val boards = arrayListOf<ChanBoard>()

			for (i in 0 until responseJson.length()) {
				val board = responseJson.getJSONObject(i)

				val id = board.get("board") as String
				val title = board.get("title") as String
				val desc = board.get("meta_description") as String
				val worksafe = board.get("ws_board") == 1

				val descFixed = Html.fromHtml(desc).toString()

				boards.add(ChanBoard(id, title, descFixed, worksafe))
			}

			return boards
		}
	}
}
