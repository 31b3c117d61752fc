/*
 * Runs the home screen that shows the user's saved boards, kept in a local cache, in a
 * RecyclerView laid out as a list or a grid according to the show_as_list preference. onCreate
 * builds the touch helper and an empty adapter. loadBoardsAsync then reads the cache on a
 * background thread, and setBoards swaps in a filled adapter on the main thread. Adding, removing,
 * dragging, sorting and clearing boards change the adapter and the cache together, and adds and
 * removals are logged to Firebase Analytics. Reordering only sets positionsDirty; the new order
 * reaches the cache when onStop or a layout switch rewrites every position from the adapter index.
 */
package one.phobos.omnichan.activities

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.github.johnpersano.supertoasts.library.Style
import com.github.johnpersano.supertoasts.library.SuperActivityToast
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import one.phobos.omnichan.R
import one.phobos.omnichan.adapter.BoardListAdapter
import one.phobos.omnichan.adapter.ChanAdapter
import one.phobos.omnichan.api.ChanApi
import one.phobos.omnichan.api.ChanApiFactory
import one.phobos.omnichan.api.Site
import one.phobos.omnichan.api.EightChan
import one.phobos.omnichan.cache.getCache
import one.phobos.omnichan.addboard.AddBoardDialogFragment
import one.phobos.omnichan.models.ChanBoard
import one.phobos.omnichan.models.ChanBoardListItem
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.customView
import org.jetbrains.anko.alert
import org.jetbrains.anko.include
import org.jetbrains.anko.dip
import org.jetbrains.anko.verbose

class MainActivity : NavigationDrawerActivity(), NavigationView.OnNavigationItemSelectedListener, AnkoLogger {
    /**
     * Set by any move, sort or removal that changes adapter order. It is cleared once positions
     * are written back to the cache, so a session with no changes does no writes.
     */
    private var positionsDirty = false
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Created in onCreate before loadBoardsAsync starts, because setBoards and every
     * BoardListAdapter need it; it is null only until then.
     */
    private var touchHelper: ItemTouchHelper? = null
    fun setPositionsDirty(dirty: Boolean) {
        positionsDirty = dirty
    }

    /**
     * Copies the colors and theme name of the Default style into default shared preferences. Each
     * index is the position of an attribute within the ChanTheme styleable, and a color the style
     * lacks is stored as 0. onCreate calls this only while no theme_name is stored.
     */
    fun applyThemeColors() {
        val a = obtainStyledAttributes(one.phobos.omnichan.pro.R.style.Default, one.phobos.omnichan.R.styleable.ChanTheme)

        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = settings.edit()
        editor.putInt("background_color", a.getColor(0, 0))
        editor.putInt("card_color", a.getColor(1, 0))
        editor.putInt("subject_color", a.getColor(9, 0))
        editor.putInt("reply_color", a.getColor(6, 0))
        editor.putInt("quote_color", a.getColor(5, 0))
        editor.putInt("rquote_color", a.getColor(7, 0))
        editor.putInt("exposed_color", a.getColor(2, 0))
        editor.putInt("text_color", a.getColor(10, 0))
        editor.putInt("url_color", a.getColor(12, 0))
        editor.putString("theme_name", a.getString(11))
        editor.apply()

        // The TypedArray must be recycled after the last read and must not be read from
        // afterwards.
        a.recycle()
    }

    /**
     * Only the grid depends on screen width, so only the grid is rebuilt, for example on rotation;
     * the list layout is left alone.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val common = PreferenceManager.getDefaultSharedPreferences(this)
        val isList = common.getBoolean("show_as_list", true)

        if (!isList) {
            val displayMetrics = resources.displayMetrics
            // This is the width divided by one dip(150) cell. For example, 1080 pixels with a cell of
            // 300 gives 3 columns.
            val spanCount = displayMetrics.widthPixels / dip(150)
            this.findViewById<RecyclerView>(R.id.board_list).layoutManager = GridLayoutManager(this, spanCount)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(one.phobos.omnichan.pro.R.layout.activity_main)

        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val common = PreferenceManager.getDefaultSharedPreferences(this)
        val isList = common.getBoolean("show_as_list", true)

        // Lists drag up/down and swipe left to remove; grids drag in every direction
        val dragFlags = if (isList) 3 else 15
        val swipeFlags = if (isList) ItemTouchHelper.LEFT else 0
        // The flags are fixed when this callback is created, so a change to show_as_list takes
        // effect only when the activity is recreated, which the layout menu items do.
        val callback = object : ItemTouchHelper.SimpleCallback(dragFlags, swipeFlags) {
            override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
                // A null holder falls back to position 0. Returning false when the position is
                // unchanged keeps the order from being marked dirty when nothing moved.
                val fromPosition = viewHolder?.adapterPosition ?: 0
                val toPosition = target?.adapterPosition ?: 0
                if (fromPosition == toPosition) return false
                val adapter = recyclerView?.adapter as? BoardListAdapter
                adapter?.moveItem(fromPosition, toPosition)
                setPositionsDirty(true)
                return true
            }

            // The swiped row is already off screen when this runs, so the dialog decides what
            // happens to it: OK removes it, and Cancel or dismissing asks the adapter to redraw
            // it.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, swipeDir: Int) {
                val positionDismissed = viewHolder?.adapterPosition
                alert(
                        getString(one.phobos.omnichan.R.string.remove_board),
                         null,  {
                            positiveButton(android.R.string.ok, { _ ->
                                val adapter = findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter
                                // On OK, the board leaves the adapter first. removeBoard then
                                // deletes it from the cache and logs the removal, and onStop
                                // renumbers the boards left.
                                val board = adapter.removeBoard(positionDismissed)!!
                                removeBoard(board)
                                setPositionsDirty(true)
                            })
                            // notifyItemChanged makes the RecyclerView rebind the swiped row,
                            // which brings it back into its resting place instead of leaving it
                            // swiped out of view.
                            negativeButton(android.R.string.cancel, { _ ->
                                val adapter = findViewById<RecyclerView>(R.id.board_list).adapter
                                adapter.notifyItemChanged(positionDismissed!!)
                            })
                            onCancelled({ _ ->
                                val adapter = findViewById<RecyclerView>(R.id.board_list).adapter
                                adapter.notifyItemChanged(positionDismissed!!)
                            })
                        }).show()
            }
        }
        // The same helper is handed to each BoardListAdapter created here and in setBoards.
        touchHelper = ItemTouchHelper(callback)
        touchHelper!!.attachToRecyclerView(findViewById<RecyclerView>(R.id.board_list))

        if (isList) {
            findViewById<RecyclerView>(R.id.board_list).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.board_list).addItemDecoration(
                    DividerItemDecoration(this,
                            DividerItemDecoration.VERTICAL
                    ))
        } else {
            val displayMetrics = resources.displayMetrics
            val spanCount = displayMetrics.widthPixels / dip(150)
            findViewById<RecyclerView>(R.id.board_list).layoutManager = GridLayoutManager(this, spanCount)
        }

        // The list starts empty. setBoards replaces this adapter once loadBoardsAsync has read the
        // cache.
        findViewById<RecyclerView>(R.id.board_list).adapter = BoardListAdapter(ArrayList(), touchHelper!!, isList)

        // Runs alongside the rest of onCreate: the cache read happens on a background thread and
        // the adapter swap on the main thread.
        loadBoardsAsync()

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val scheme = if (prefs.getBoolean("https_preference", true)) "https://" else "http://"
        ChanApi.protocol = scheme;
        EightChan.protocol = scheme;

        try {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        } catch (e: Exception) {
        }

        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing or empty theme_name means no colors were ever stored, so the Default theme
        // colors are written once.
        if (settings.getString("theme_name", "") == "") {
            applyThemeColors()
        }

        // This adapter feeds the site spinner in the add-board dialog.
        val adapter = ChanAdapter(this)
        findViewById<FloatingActionButton>(R.id.fab).setImageResource(one.phobos.omnichan.R.drawable.ic_add)

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(AddBoardClickListener(this, adapter));

        val toggle = ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar),
                one.phobos.omnichan.R.string.navigation_drawer_open, one.phobos.omnichan.R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        // syncState makes the toolbar icon match whether the drawer is currently open or closed.
        toggle.syncState()
        setupNavigation()
    }

    override fun onStop() {
        // Each board's position is rewritten as its index in the adapter, so boards [a, b, c] are
        // stored as 0, 1, 2. Nothing is written unless a move, sort or removal set the flag.
        if (positionsDirty) {
            val adapter = findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter
            val boards = adapter.boards
            var idx = 0
            for (b in boards) {
                getCache(this).updateBoardPosition(b, idx)
                idx += 1
            }
            positionsDirty = false
        }
        super.onStop()
    }

    /**
     * Opens the add-board dialog, which has a site spinner and a board name field. OK passes the
     * typed name and the chosen Site to fetchBoardTitleAsync. The neutral button opens
     * AddBoardDialogFragment for the chosen site's title. Each way out hides the soft keyboard
     * that was opened when the field took focus.
     */
    class AddBoardClickListener(private val main_activity: MainActivity,
                                private val adapter: ChanAdapter) : View.OnClickListener {
        override fun onClick(`__`: View) {
            val imm = main_activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
            var dialog_layout: View? = null

            main_activity.alert({
                title = main_activity.getString(one.phobos.omnichan.R.string.add_board)
                customView({
                    dialog_layout = include<View>(one.phobos.omnichan.pro.R.layout.add_board_popup) {
                        findViewById<Spinner>(R.id.spinner).adapter = adapter
                        val spinner = findViewById<Spinner>(R.id.spinner)
                        // The keyboard is forced open only if the name field actually gained
                        // focus.
                        if (findViewById<EditText>(R.id.board_text).requestFocus()) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                        }
                        val showBoardsText = resources.getString(one.phobos.omnichan.R.string.show_boards)
                        neutralPressed(showBoardsText, { _ ->
                            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.board_text).windowToken, 0)
                            // The selected spinner item is cast to Site, and the cast throws if
                            // the item is of any other type.
                            val chan = spinner.selectedItem as Site
                            AddBoardDialogFragment.newInstance(chan.title).show(main_activity.fragmentManager, "addboard")
                        })
                        positiveButton(android.R.string.ok, { _ ->
                            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.board_text).windowToken, 0)
                            main_activity.fetchBoardTitleAsync(findViewById<EditText>(R.id.board_text).text.toString(),
                                    spinner.selectedItem as Site)
                        })
                        negativeButton(android.R.string.cancel, { _ ->
                            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.board_text).windowToken, 0)
                        })
                        onCancelled({ _ ->
                            main_activity.verbose("closing")
                            // Besides hiding the keyboard, cancelling also clears focus from the
                            // name field.
                            imm.hideSoftInputFromWindow(rootView.windowToken, 0)
                            main_activity.window.setSoftInputMode(3)
                            findViewById<EditText>(R.id.board_text).clearFocus()
                        })
                    }
                })
            }).show()
        }
    }

    /**
     * Cleans the name, fetches its title off the main thread, then adds the board back on the main
     * thread, where adapter changes are made. For example, "/Diy/" becomes "diy". A null title
     * leads addBoard to show the failure toast.
     */
    fun fetchBoardTitleAsync(boardName: String, chan: Site): Deferred<Unit> {
        return GlobalScope.async(Dispatchers.Main) {
            val board = boardName.replace(Regex("[^a-zA-Z0-9]"), "").toLowerCase()
            val title = bg { ChanApiFactory.getApi(chan).fetchBoardTitle(board) }.await()
            addBoard(board, chan, title)
        }
    }


    /**
     * Deletes each board from the cache and, when its position falls inside the adapter, removes
     * it from the adapter by that position. Boards are handled in descending position order, so
     * removing one never shifts the index of a board still to come: positions [1, 4, 2] are
     * handled as 4, 2, 1.
     */
    fun removeBoards(boardList: List<ChanBoardListItem>) {
        val sortedBoardList = boardList.sortedWith(BoardPositionComparator())
        for (board in sortedBoardList) {
            getCache(this).deleteBoard(board)
            var recyclerViewId = findViewById<RecyclerView>(R.id.board_list)
            // Boards whose stored position lies past the end of the adapter are deleted from the
            // cache only, so their position is never used as an adapter index.
            if (board.position < recyclerViewId.adapter.itemCount) {
                (findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter).removeBoard(board.position)
            }
        }
    }

    /**
     * Takes a snapshot of every cached board, removes them all, and offers an undo toast that adds
     * them back.
     */
    fun clearAllBoards() {
        val boardList = getCache(this).getBoards()
        removeBoards(boardList)
        var recyclerViewId = findViewById<RecyclerView>(R.id.board_list)
        // If rows remain after removeBoards, the adapter gets an empty list and a full refresh.
        if (recyclerViewId.adapter.itemCount > 0) {
            (findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter).boards = ArrayList<ChanBoardListItem>()
            recyclerViewId.adapter.notifyDataSetChanged()
        }
        SuperActivityToast.create(this, Style(), Style.TYPE_BUTTON)
                .setButtonText("UNDO")
                .setOnButtonClickListener("remove_all_boards", null, object: SuperActivityToast.OnButtonClickListener {
                    override fun onClick(view: View?, token: Parcelable?) {
                        // Slashes are stripped here because addBoard adds them back, so "/an/"
                        // comes out unchanged. Each board takes the adapter's current count as its
                        // position, so boards are appended in the order getBoards returned them,
                        // and each add is logged separately.
                        for (b in boardList) {
                            addBoard(b.board.replace("/", ""), b.chanEnum, b.title)
                        }
                    }
                })
                .setText( boardList.size.toString() + " boards removed" )
                .setDuration(Style.DURATION_LONG)
                .setAnimations(Style.ANIMATIONS_POP)
                .show()
    }

    /**
     * Appends a batch of boards from one site and logs a single add_board event for the whole
     * batch, not one per board.
     */
    fun addBoards(allBoards: List<ChanBoard>, chan: String) {
        val bundle = Bundle()
        bundle.putString("board_id", "All Boards")
        bundle.putString("chan", chan)
        bundle.putString("board_title", "All Boards")
        this.mFirebaseAnalytics.logEvent("add_board", bundle)
        // Positions continue from the current count: with 5 boards shown, three new ones get 5, 6
        // and 7. The count is read before addBoards runs, so it is the same for every item in the
        // batch.
        val items = allBoards.mapIndexed { i, b ->
            val adapter = this.findViewById<RecyclerView>(R.id.board_list).adapter
            ChanBoardListItem(adapter.itemCount + i,
                    "/" + b.board + "/",
                    b.title ?: "", chan)
        }
        getCache(this).insertBoards(items)
        (this.findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter).addBoards(items)
        // Undo passes the same items to removeBoards, which removes rows by the positions assigned
        // above.
        SuperActivityToast.create(this, Style(), Style.TYPE_BUTTON)
                .setButtonText("UNDO")
                .setOnButtonClickListener("undo_add_boards", null, object: SuperActivityToast.OnButtonClickListener {
                    override fun onClick(view: View?, token: Parcelable?) {
                        removeBoards(items)
                    }
                })
                .setText(items.size.toString() + " boards added")
                .setDuration(Style.DURATION_LONG)
                .setAnimations(Style.ANIMATIONS_POP)
                .show()
    }

    /**
     * Logs the attempt even when title is null. The board is added only if a title was found;
     * otherwise only the failure toast is shown.
     */
    fun addBoard(board: String, chan: Site, title: String?) {
        val bundle = Bundle()
        bundle.putString("board_id", board)
        bundle.putString("chan", chan.title)
        bundle.putString("board_title", title ?: "")
        this.mFirebaseAnalytics.logEvent("add_board", bundle)
        if (title != null) {
            // The position is the current item count, one past the last index.
            val newItem = ChanBoardListItem(
                    this.findViewById<RecyclerView>(R.id.board_list).adapter.itemCount,
                    "/" + board + "/",
                    title,
                    chan.title)
            getCache(this).insertBoard(newItem)
            (findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter).addBoard(newItem)

            val toast = Toast.makeText(this, getString(one.phobos.omnichan.R.string.board_add_success), Toast.LENGTH_SHORT)
            toast.show()
        } else {
            val toast = Toast.makeText(this, getString(one.phobos.omnichan.R.string.board_add_fail), Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    fun removeBoard(board : ChanBoardListItem) {
        getCache(this).deleteBoard(board)

        val bundle = Bundle()
        bundle.putString("board_id", board.board)
        bundle.putString("chan", board.chan)
        bundle.putString("board_title", board.title)
        this.mFirebaseAnalytics.logEvent("remove_board", bundle)
    }

    /**
     * loadBoards calls this from a background thread, so the preference writes and the dialog are
     * posted to the UI thread. Setting update_1_22 here too means a first-run user is not shown
     * the update dialog on the next launch.
     */
    fun showFirstRunDialog() {
        runOnUiThread {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            prefs.edit().putBoolean("hasRunBefore", true).apply()

            val common = PreferenceManager.getDefaultSharedPreferences(this)
            common.edit().putBoolean("update_1_22", true).apply()
            this@MainActivity.alert({
                title = this@MainActivity.getString(one.phobos.omnichan.R.string.first_run_title)
                message = this@MainActivity.getString(one.phobos.omnichan.R.string.first_run_message)
                negativeButton(this@MainActivity.getString(one.phobos.omnichan.R.string.agree),  {})
            }).show()
        }
    }

    /**
     * The notice is marked as seen before it is shown, so it appears only once even if the dialog
     * is dismissed without pressing the button.
     */
    fun showUpdateDialog() {
        runOnUiThread {
            val common = PreferenceManager.getDefaultSharedPreferences(this)
            common.edit().putBoolean("update_1_22", true).apply()
            this@MainActivity.alert({
                title = "Omnichan v1.22"
                message = ("Features and bug fixes include:\n" +
                        "• You can now swipe to go back!\n" +
                        "• Public browsing hides images in bookmark manager now\n" +
                        "• Fixed bug where new threads wouldn't get auto-bookmarked\n" +
                        "Full list at /omnichan/\n\n" +
                        "More features coming soon! Thanks for using Omnichan!")
                negativeButton(this@MainActivity.getString(one.phobos.omnichan.R.string.got_it),  {})
            }).show()
        }
    }

    /**
     * Seeds the cache with four boards at positions 0 to 3, writing each one before returning the
     * list.
     */
    fun defaultBoards(): List<ChanBoardListItem> {
        val list = listOf(ChanBoardListItem(0, "/an/", "Animals & Nature", "4chan"),
                ChanBoardListItem(1, "/ck/", "Food & Cooking", "4chan"),
                ChanBoardListItem(2, "/diy/", "Do It Yourself", "4chan"),
                ChanBoardListItem(3, "/omnichan/", "Omnichan", "8chan"))
        list.forEach {
            getCache(this).insertBoard(it)
        }
        return list
    }

    /**
     * Runs on a background thread from loadBoardsAsync. An empty cache gets the defaults, so
     * clearing every board brings the four defaults back on the next load. The first-run dialog
     * follows only if hasRunBefore is unset. Otherwise the update dialog shows until update_1_22
     * is stored.
     */
    fun loadBoards(): ArrayList<ChanBoardListItem> {
        var boards = getCache(this).getBoards()
        if (boards.isEmpty()) {
            boards = ArrayList<ChanBoardListItem>(defaultBoards())
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            if (!prefs.getBoolean("hasRunBefore", false)) {
                showFirstRunDialog()
            }
        } else {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            if (!prefs.getBoolean("update_1_22", false)) {
                showUpdateDialog()
            }
        }
        return boards as ArrayList<ChanBoardListItem>
    }
    /**
     * bg runs loadBoards on a background thread. Awaiting it inside a coroutine dispatched on Main
     * puts setBoards back on the main thread.
     */
    fun loadBoardsAsync(): Deferred<Unit> {
        return GlobalScope.async(Dispatchers.Main) {
            val boards = bg { loadBoards() }.await()
            setBoards(boards)
        }
    }

    /**
     * Adds one menu entry, which switches to whichever layout is not current.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(one.phobos.omnichan.pro.R.menu.menu_main, menu)
        val common = PreferenceManager.getDefaultSharedPreferences(this)
        val isList = common.getBoolean("show_as_list", true)
        if (isList) {
            menu.add(0, GRIDVIEW_ID, Menu.NONE, "Grid view")
        } else {
            menu.add(0, LISTVIEW_ID, Menu.NONE, "List view")
        }
        return true
    }

    /**
     * Item ids for the layout-switch entries added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private val LISTVIEW_ID = 1133
    private val GRIDVIEW_ID = 3311

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == one.phobos.omnichan.R.id.action_edit) {
            alert(getString(one.phobos.omnichan.R.string.board_edit_how_to), null, {
                positiveButton(android.R.string.ok,  {})
            }).show()
            return true
        }
        // Sorting only reorders the adapter; the cache gets the new order when positions are
        // written on stop or on a layout switch.
        if (item.itemId == one.phobos.omnichan.R.id.alphabetize) {
            var list = this.findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter
            list.sortBoards()
            setPositionsDirty(true)
        } else if (item.itemId == LISTVIEW_ID) {
            val common = PreferenceManager.getDefaultSharedPreferences(this)
            common.edit().putBoolean("show_as_list", true).apply()
            // The order is written now, before finish, and the flag is cleared, so this instance's
            // onStop has nothing left to write.
            if (positionsDirty) {
                val adapter = this.findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter
                var idx = 0
                for (board in adapter.boards) {
                    getCache(this).updateBoardPosition(board, idx)
                    idx += 1
                }
                positionsDirty = false
            }
            // Restarting with the same intent recreates the activity, so onCreate reads the new
            // show_as_list value when it builds the touch flags, the layout manager and the
            // adapter.
            this.finish()
            this.startActivity(this.intent)
        } else if (item.itemId == GRIDVIEW_ID) {
            val common = PreferenceManager.getDefaultSharedPreferences(this)
            common.edit().putBoolean("show_as_list", false).apply()
            if (positionsDirty) {
                val adapter = this.findViewById<RecyclerView>(R.id.board_list).adapter as BoardListAdapter
                var idx = 0
                for (board in adapter.boards) {
                    getCache(this).updateBoardPosition(board, idx)
                    idx += 1
                }
                positionsDirty = false
            }
            this.finish()
            this.startActivity(this.intent)
        } else if (item.itemId == one.phobos.omnichan.R.id.action_clear_boards) {
            clearAllBoards()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a new adapter rather than filling the current one, and reads show_as_list again. It
     * needs touchHelper, which onCreate sets before loadBoardsAsync can reach this.
     */
    fun setBoards(chanBoards: ArrayList<ChanBoardListItem>) {
        val helper = touchHelper!!
        val common = PreferenceManager.getDefaultSharedPreferences(this)
        val isList = common.getBoolean("show_as_list", true)
        val listAdapter = BoardListAdapter(chanBoards, helper, isList)
        this.findViewById<RecyclerView>(R.id.board_list).adapter = listAdapter
        this.findViewById<RecyclerView>(R.id.board_list).adapter.notifyDataSetChanged()
    }

    private var `_$_findViewCache`: HashMap<Int, View>? = null

    /**
     * Looks up each id once and keeps the result in a map created on first use. A missing view is
     * stored as null, which reads as a miss, so it is searched for again on the next call.
     */
    override fun findViewCached(id: Int): View? {
        if (`_$_findViewCache` == null) {
            `_$_findViewCache` = HashMap()
        }
        var view = `_$_findViewCache`!!.get(id)
        if (view == null) {
            view = findViewById<View>(id)
            `_$_findViewCache`!!.put(id, view)
        }
        return view
    }

}

/**
 * Orders boards by descending position, which removeBoards needs so that earlier removals do not
 * shift the indices of later ones.
 */
class BoardPositionComparator : Comparator<ChanBoardListItem> {
    override fun compare(b1: ChanBoardListItem, b2: ChanBoardListItem): Int {
        return b2.position.compareTo(b1.position)
    }
}
