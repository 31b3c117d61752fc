/*
 * Lists, adds and removes content filters kept in the app cache. onCreate loads the cached filters
 * into a RecyclerView through FilterAdapter and wires the floating button to a dialog. In that
 * dialog, every keystroke or checkbox change reruns updateTestResult to preview the pattern
 * against sample text, and OK saves it as a hide filter. Tapping a row deletes that filter from
 * both the adapter and the cache, while "Clear All" wipes the cache and closes the screen. The
 * adapter field is only set in onCreate, and the callbacks read it from there.
 */
package one.phobos.omnichan.activities

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import java.util.regex.PatternSyntaxException

import one.phobos.omnichan.adapter.FilterAdapter
import one.phobos.omnichan.cache.getCache
import one.phobos.omnichan.models.Filter
import one.phobos.omnichan.pro.R

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.include
import org.jetbrains.anko.sdk25.coroutines.onCheckedChange
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener
import org.jetbrains.anko.verbose

class FilterActivity : ThemedActivity(), FilterAdapter.FilterClickListener, AnkoLogger {

	/**
	 * Menu item id; the same value must be used when adding the item and when matching it in
	 * onOptionsItemSelected.
	 */
	private val menuClearId = 1122
	var adapter: FilterAdapter? = null

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menu?.add(0, menuClearId, 0, "Clear All")
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == menuClearId) {
			getCache(this).clearFilters()
			// The adapter is not refreshed after clearing, so the screen is closed instead of
			// being left showing the old rows.
			finish()
			return true
		} else if (item.itemId == android.R.id.home) {
			onBackPressed()
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	/**
	 * Shows exactly one of ym (match) or nm (no match) when both fields are non-empty and the
	 * pattern compiles, and hides both otherwise. For example, with plain text "cat", the test
	 * "concat" gives no match, because there is no word boundary between n and c, but "a cat"
	 * matches.
	 */
	fun updateTestResult(rt: EditText, tt: EditText, ym: TextView, nm: TextView, isRegex: Boolean, ignoreCase: Boolean) {
		var regex = rt.text.toString()
		var test = tt.text.toString()
		verbose(isRegex)
		verbose(ignoreCase)
		if (test != "" && regex != "") {
			if (!isRegex) {
				// plain text only matches whole words
				regex = "\\b${Regex.escape(regex)}\\b"
			}
			var pattern = try {
				if (ignoreCase) {
					Regex(regex, RegexOption.IGNORE_CASE)
				} else {
					Regex(regex)
				}
			} catch (e: PatternSyntaxException) {
				// pattern is incomplete or invalid while typing
				ym.visibility = View.GONE
				nm.visibility = View.GONE
				return
			}

			// containsMatchIn looks for a match anywhere in the test text, not across the whole
			// string.
			if (pattern.containsMatchIn(test)) {
				ym.visibility = View.VISIBLE
				nm.visibility = View.GONE
			} else {
				ym.visibility = View.GONE
				nm.visibility = View.VISIBLE
			}
		} else {
			ym.visibility = View.GONE
			nm.visibility = View.GONE
		}
	}


	override fun onItemClick(view: View, position: Int) {
		var item = adapter?.getFilters()?.get(position)
		// removeFilter hands back the removed Filter, which is then used to delete the same entry
		// from the cache; notifyItemRemoved animates out only that row.
		val filter = adapter?.removeFilter(position)
		getCache(this).deleteFilter(filter!!)
		adapter?.notifyItemRemoved(position)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_filter)
		var filters = getCache(this).getFilters()
		var rv = findViewById<RecyclerView>(R.id.filterList)
		rv.layoutManager = LinearLayoutManager(this)
		adapter = FilterAdapter(filters as ArrayList<Filter>)
		adapter?.setItemClickListener(this)
		rv.adapter = adapter

		rv.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))

		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.title =
		"Filters"
		supportActionBar?.subtitle =
		"Create and Remove Filters"
		var fab = findViewById<FloatingActionButton>(R.id.addFilterButton)
		fab.onClick {
			alert {
				title = "Add filter"
				customView {
					include<View>(R.layout.add_filter_popup) {
						var isRegex = findViewById<CheckBox>(R.id.isRegex)
						var ignoreCase = findViewById<CheckBox>(R.id.ignoreCase)
						var regex = findViewById<EditText>(R.id.regexText)
						var test = findViewById<EditText>(R.id.testText)

						var yesmatch = findViewById<TextView>(R.id.yesmatch)
						var nomatch = findViewById<TextView>(R.id.nomatch)

						// Reads both checkbox states live for the text listeners; the checkbox
						// listeners instead pass their new state b directly.
						var update = {
							updateTestResult(regex, test, yesmatch, nomatch, isRegex.isChecked, ignoreCase.isChecked)
						}
						isRegex.onCheckedChange { compoundButton, b ->
							updateTestResult(regex, test, yesmatch, nomatch, b, ignoreCase.isChecked)
						}
						ignoreCase.onCheckedChange { compoundButton, b ->
							updateTestResult(regex, test, yesmatch, nomatch, isRegex.isChecked, b)
						}
						regex.textChangedListener {
							onTextChanged { s, start, before, count ->
								update()
							}
						}
						test.textChangedListener {
							onTextChanged { s, start, before, count ->
								update()
							}
						}
						// The saved filter always hides posts, on all chans and boards, matching
						// subject and comment. The raw pattern is stored along with the isRegex
						// flag, so the whole-word wrapping from the preview is not baked into it.
						positiveButton (android.R.string.ok) {
							val newFilter = Filter(
								pattern = regex.text.toString(),
								allChans = true,
								allBoards = true,
								action = Filter.ACTION_HIDE,
								filterType = listOf(Filter.FILTER_SUBJECT, Filter.FILTER_COMMENT),
								isRegex = isRegex.isChecked,
								ignoreCase = ignoreCase.isChecked
							)
							getCache(this@FilterActivity).insertFilter(newFilter)
							// Reloads the full list from the cache and redraws every row, so the
							// new filter appears in the same order as the cache returns it.
							adapter?.setFilters(getCache(this@FilterActivity).getFilters() as ArrayList<Filter>)
							adapter?.notifyDataSetChanged()
						}
						negativeButton(android.R.string.cancel) {}
					}
				}

			}.show()
		}
	}

}
