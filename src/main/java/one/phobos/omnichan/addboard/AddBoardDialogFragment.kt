package one.phobos.omnichan.addboard

import android.app.DialogFragment
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import one.phobos.omnichan.R
import one.phobos.omnichan.activities.MainActivity
import one.phobos.omnichan.api.ChanApiFactory
import one.phobos.omnichan.api.Site
import one.phobos.omnichan.event.IntHolder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.noButton
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.yesButton

class AddBoardDialogFragment : DialogFragment() {

    /** Creates new instances. */
    companion object Factory {

        /**
         * Create a new dialog for the given chan.
         *
         * @param chan The title of the chan whose boards are listed.
         * @return A new dialog with the chan stored in its arguments.
         */
        fun newInstance(chan: String): AddBoardDialogFragment {
            val addBoardDialog = AddBoardDialogFragment()
            val bundle = Bundle()
            bundle.putString("chan", chan)
            addBoardDialog.arguments = bundle
            return addBoardDialog
        }
    }

    var chan: String? = ""
        private set

    /** A RecyclerView for the boards. */
    var boardList: RecyclerView? = null
        private set


    /** Called when the fragment starts. We register with the EventBus here. */
    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop means board clicks are delivered only while
        // the dialog is started.
        EventBus.getDefault().register(this)
    }

    /** Called when the fragment stops. We unregister with the EventBus here. */
    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }


    /**
     * @param event The event containing the index of the selected ChanBoard.
     */
    @Subscribe
    fun onThreadLinkClickEvent(event: IntHolder) {
        // The index is a position in the adapter's current list, which omits NSFW boards when they
        // are hidden, so it may not match the API's order.
        val board = (boardList?.adapter as BoardListAdapter).boards[event.value]

        val mainActivity = (activity as MainActivity)
        mainActivity.addBoard(board.board, Site.lookup.forTitle(chan!!), board.title)

        dismiss()
    }

    /**
     * Called on creation.
     *
     * @param savedInstanceState: Saved instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        chan = arguments.getString("chan")

        val theme = PreferenceManager.getDefaultSharedPreferences(activity).getString("theme_choice", "Default")

        // If we have a dark theme...
        val isDark = theme == "Tomorrow" || theme == "AMOLED"

        // ...set it.
        if (isDark)
            // The style is set before super.onCreate so the dialog is built with it; only the
            // "Tomorrow" and "AMOLED" themes change it, and every other theme keeps the default
            // dialog style.
            setStyle(DialogFragment.STYLE_NO_TITLE, one.phobos.omnichan.pro.R.style.DarkDialog)

        super.onCreate(savedInstanceState)
    }

    /**
     ** Load the board list from the API.
     * @return A Deferred that will not return a value.
     */
    fun loadBoards() = GlobalScope.async(Dispatchers.Main) {
        // The network call and preference read run on a background thread; await resumes on the UI
        // thread, so the adapter and views below are touched on the main thread.
        var boards = bg {
            val boards = ChanApiFactory.getApiByTitle(chan!!).getBoards()

            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val showNsfw = preferences.getBoolean("show_nsfw_boards", false)

            if (showNsfw) {
                boards
            } else {
                // A null result stays null through the filter, so a failed fetch reaches the error
                // branch whether or not NSFW boards are shown.
                boards?.filter { it.sfw }
            }
        }.await()

        // Null means the boards could not be fetched; an empty list is not treated as a failure.
        if (boards == null) {
            Toast.makeText(activity, "Couldn't connect. Check your connection, and please try again later",
                    Toast.LENGTH_SHORT).apply { show() }.show()
            dismiss()
            view.findViewById<ProgressBar>(R.id.boardLoading).visibility = View.GONE
        } else {
            boardList?.adapter = BoardListAdapter(boards)

            view.findViewById<ProgressBar>(R.id.boardLoading).visibility = View.GONE
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view. This is optional,
     * and non-graphical fragments can return null (which is the default implementation).
     * This will be called between [.onCreate] and [.onActivityCreated].
     *
     * @param inflater: The LayoutInflater used for generating views.
     * @param container: The container for the view.
     * @param savedInstanceState: The previous instance state.
     * @return A View to be used.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Set the layout for the dialog fragment.
        val v = inflater.inflate(one.phobos.omnichan.pro.R.layout.add_board_list_popup, container, false)

        v?.apply {
            findViewById<Button>(R.id.closeButton)?.apply {
                onClick { dismiss() }
            }

            findViewById<Button>(R.id.addAllButton)?.apply {
                onClick {
                    val adapter = boardList?.adapter as BoardListAdapter
                    val boards = adapter.boards

                    // The list is empty until loading finishes, or when filtering removed every
                    // board.
                    if (boards.size == 0) {
                        Toast.makeText(activity, "No boards to add!",
                                Toast.LENGTH_SHORT).apply { show() }.show()
                    } else {
                        activity.alert("Add ${boards.size} boards?") {
                            yesButton {
                                (activity as MainActivity).addBoards(boards, chan!!)
                                dismiss()
                            }

                            noButton {}
                        }.show()
                    }
                }
            }
        }

        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // The hidden-boards notice is removed when NSFW boards are shown.
        if (preferences.getBoolean("show_nsfw_boards", false)) {
            v.findViewById<TextView>(R.id.nsfwHiddenText).visibility = View.GONE
        }

        // Set the variable to the list view.
        boardList = v?.findViewById(R.id.boardListRecycler)
        boardList?.layoutManager = LinearLayoutManager(activity)
        // An empty adapter is set before loading so the add-all button and click handler find a
        // BoardListAdapter before the fetch completes.
        boardList?.adapter = BoardListAdapter(listOf())
        boardList?.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        // Loading starts only after boardList is assigned, so the result is set on this
        // RecyclerView.
        loadBoards()


        return v
    }

    /**
     * This is called when the View for the Fragment is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
