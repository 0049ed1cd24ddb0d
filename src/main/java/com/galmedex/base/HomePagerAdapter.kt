package com.galmedex.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The fragments of a ViewPager; only the page shown is resumed.
 */
class HomePagerAdapter<F : Fragment>(activity: FragmentActivity) :
    FragmentPagerAdapter(activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<F>()

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getItemId(position: Int): Long = System.identityHashCode(fragments[position]).toLong()

    override fun getItemPosition(item: Any): Int {
        val index = fragments.indexOfFirst { it === item }
        return if (index < 0) POSITION_NONE else index
    }

    fun addFragment(fragment: F) {
        fragments.add(fragment)
        notifyDataSetChanged()
    }

    /**
     * The position of the first fragment of this class, or -1.
     */
    fun getFragmentIndex(clazz: Class<*>?): Int = fragments.indexOfFirst { it.javaClass == clazz }

    /**
     * Puts the fragment at the position; false when it is there already.
     */
    fun replaceFragment(fragment: F, position: Int): Boolean {
        if (fragments[position] === fragment) {
            return false
        }
        fragments[position] = fragment
        notifyDataSetChanged()
        return true
    }
}
