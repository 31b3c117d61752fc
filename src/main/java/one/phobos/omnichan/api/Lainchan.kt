/*
 * Gives lainchan's URLs and posting flow to the shared vichan-style API. makePost maps board
 * paths, then fetches the board or thread page through Fuel without blocking. On success it
 * scrapes the page form's hidden inputs with Jsoup and passes them to the interface's default
 * makePost; on failure it posts an event on the default EventBus.
 */
package one.phobos.omnichan.api

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import one.phobos.omnichan.activities.ImageData
import one.phobos.omnichan.event.ErrorResult
import one.phobos.omnichan.event.ThreadRequest
import one.phobos.omnichan.models.NewPost
import one.phobos.omnichan.models.PostImageData
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.verbose
import org.jsoup.Jsoup

class Lainchan {

    companion object LainchanApi : VichanApi, AnkoLogger {
        override var protocol = "https://"

        override val pageCount = 5

        /**
         * Built once at initialization, so changing protocol later does not change this value.
         */
        override val baseUrl = protocol + "lainchan.org"

        override val imageBaseUrl = protocol + "lainchan.org"

        val thumbExt = ".png"

        override fun getThumbnailUrl(board: String, post: PostImageData): String {
            // Video posts keep their own extension, PDFs get a static icon, and others use a PNG
            // thumbnail: ext ".jpg", tim 123, board "/g/" gives imageBaseUrl + "/g/thumb/123.png".
            return when (post.ext) {
                ".webm", ".mp4" -> imageBaseUrl + board + "thumb/" + post.tim + post.ext
                ".pdf" -> imageBaseUrl + "/static/file.png"
                else -> imageBaseUrl + board + "thumb/" + post.tim + thumbExt
            }
        }

        override fun makePost(
                _postData: NewPost,
                pass: String,
                captcha: String,
                files: List<ImageData>?,
                headers: Boolean,
                miscParams: List<Pair<String, String>>?
        ) {
            var board = _postData.board

            // These boards are posted to under their Greek-letter paths
            when (_postData.board) {
                "/diy/" -> board = "/Δ/"
                "/tech/" -> board = "/Ω/"
            }

            // Rebuilds the post with the mapped board and every other field copied, leaving
            // _postData unchanged.
            val post = NewPost(_postData.thread, _postData.name, _postData.subject, _postData.email,
                    _postData.comment, board, _postData.password, _postData.flag, _postData.time)

            // A thread of "index" fetches the board index; thread "42" on "/Ω/" fetches
            // "/Ω/res/42.html".
            val url = if (post.thread == "index") {
                "https://lainchan.org" + board + "index.html"
            } else "https://lainchan.org" + board + "res/" + post.thread + ".html"

            url.httpGet().responseString { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        val ex = result.getException() as FuelError
                        // A 303 status goes out as ErrorResult(true, ""); any other failure goes
                        // out as a ThreadRequest with code 101 and the error text.
                        if (response.statusCode == 303) {
                            EventBus.getDefault().post(ErrorResult(true, ""))
                        } else {
                            EventBus.getDefault().post(ThreadRequest(101, "",
                                            "Error: " + result.error.toString(), ""))
                        }
                    }
                    is Result.Success -> {
                        val response = result.get()
                        val document = Jsoup.parse(response)

                        // The page's form carries hidden inputs that must be sent with the post
                        val hiddenFormFields = document.body().selectFirst("form")
                                .select("input[type=hidden],input[style='display:none']")

                        val params = ArrayList<Pair<String, String>>()

                        // Pairs keep page order, and repeated names are all kept.
                        for (input in hiddenFormFields) {
                            params.add(Pair(input.attr("name"), input.`val`()))
                        }

                        verbose(hiddenFormFields)

                        // The scraped fields are passed as the miscParams argument.
                        super.makePost(post, pass, captcha, files, headers, params)
                    }
                }
            }
        }
    }

}
