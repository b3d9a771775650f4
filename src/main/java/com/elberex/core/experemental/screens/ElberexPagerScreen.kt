/*
 * Hosts child screens as ViewPager2 pages and keeps a title row, the toolbar and the children's
 * lifecycle in step with the pager. onCreate must run before createTab or setTabs, since it builds
 * the adapter. createTab builds each child with this screen's context and module, and setTabs
 * hands the list to the adapter and adds one title per tab. Show, hide and destroy reach every
 * child, not only the shown one.
 */
package com.elberex.core.experemental.screens

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.elberex.core.setOnlyChild
import com.elberex.core.view.ElberexToolbar
import com.elberex.events.R
import com.elberex.screens.ScreenArguments

/**
 * A screen whose tabs are screens: a row of tab titles (R.id.tabs) over a ViewPager2 (R.id.pager).
 */
abstract class ElberexPagerScreen : ElberexScreen() {

    lateinit var adapter: ScreenPagerAdapter

    /**
     * Looked up in root on every read.
     */
    protected val pager: ViewPager2 get() = root.findViewById(R.id.pager)

    /**
     * Null while there are no tabs.
     */
    val currentTab: ElberexScreen? get() = adapter.items.getOrNull(pager.currentItem)?.screen

    override fun onCreate() {
        super.onCreate()
        adapter = ScreenPagerAdapter()
        pager.adapter = adapter
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                onPageChanged(adapter.items[position], position)
            }
        })
    }

    /**
     * The child is inflated with the pager as its parent; the adapter later moves its root into a
     * page.
     */
    fun createTab(tabName: String, clazz: Class<out ElberexScreen>, arguments: ScreenArguments? = null) =
        ScreenPagerAdapter.TabItem(tabName, create(clazz, context, module, arguments, pager))

    fun setTabs(tabs: List<ScreenPagerAdapter.TabItem>) {
        adapter.items = tabs
        adapter.notifyDataSetChanged()
        val titles = root.findViewById<LinearLayout>(R.id.tabs)
        // Width 0 with weight 1 shares the row equally among the titles; a click selects the page
        // by its index.
        tabs.forEachIndexed { index, tab ->
            titles.addView(TextView(context).apply {
                text = tab.name
                // The colour state list follows isSelected, which onPageChanged sets on the title
                // at the shown position.
                setTextColor(context.getColorStateList(R.color.tab_title))
                setOnClickListener { pager.currentItem = index }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun showTab(clazz: Class<out ElberexScreen>) {
        pager.currentItem = adapter.items.indexOfFirst { clazz.isInstance(it.screen) }
    }

    /**
     * The shown tab gets the toolbar, its menu cleared first, and is told it is shown.
     */
    open fun onPageChanged(item: ScreenPagerAdapter.TabItem, position: Int) {
        root.findViewById<LinearLayout>(R.id.tabs).children.forEachIndexed { index, view ->
            view.isSelected = index == position
        }
        val toolbar = root.findViewById<ElberexToolbar>(R.id.toolbar)
        // Cleared before the child adds its items, so one tab's menu never shows on another tab's
        // page.
        toolbar.menu.clear()
        (item.screen as? ToolbarListener)?.updateToolbar(toolbar)
        (item.screen as? PageChangeListener)?.onPageShowed()
    }

    override fun dispatchShowed() {
        super.dispatchShowed()
        adapter.items.forEach { it.screen.dispatchShowed() }
    }

    override fun dispatchHided() {
        super.dispatchHided()
        adapter.items.forEach { it.screen.dispatchHided() }
    }

    override fun onDestroy() {
        // Children are destroyed first, cancelling their scopes, before this screen's own
        // teardown.
        adapter.items.forEach { it.screen.onDestroy() }
        super.onDestroy()
    }

    interface ToolbarListener {
        fun updateToolbar(toolbar: ElberexToolbar)
    }

    interface PageChangeListener {
        fun onPageShowed()
    }

    class ScreenPagerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        class TabItem(val name: String, val screen: ElberexScreen)

        var items: List<TabItem> = emptyList()

        fun getItem(clazz: Class<out ElberexScreen>) = items.firstOrNull { clazz.isInstance(it.screen) }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(FrameLayout(parent.context).apply {
                // ViewPager2 rejects pages that do not fill it.
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }) {}

        /**
         * Moves the tab's existing root into the holder, so each screen's view sits in one page at
         * a time and is reused, not rebuilt.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as FrameLayout).setOnlyChild(items[position].screen.root)
        }
    }
}
