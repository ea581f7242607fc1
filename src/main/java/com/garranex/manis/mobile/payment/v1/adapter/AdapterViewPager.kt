package com.garranex.manis.mobile.payment.v1.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages over a fixed array of fragments. The legacy behaviour keeps setUserVisibleHint calls,
 * through which each page takes over the shared toolbar when it becomes visible.
 */
@Suppress("DEPRECATION")
class AdapterViewPager(fragmentManager: FragmentManager, private val fragments: Array<Fragment>) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT) {

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
