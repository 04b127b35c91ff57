/*
 * Shows a two-tab favorites screen, products and stores, inside the R.id.content container.
 * updateTabs restyles the tab headers and showTab swaps the fragments. Both are called with the
 * same index at start and on each tab click, so the headers and the visible fragment stay in step.
 * Each fragment is created on first use and then hidden or shown instead of replaced, so it keeps
 * its state while the activity lives.
 */
package com.dorrilor.homefurnishing.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorrilor.homefurnishing.R
import com.dorrilor.homefurnishing.base.BaseAty
import kotlinx.android.synthetic.main.aty_favorites.*
import unnamed.CollectCommoditiesFragment
import unnamed.CollectStoreFragment
import androidx.fragment.app.FragmentTransaction

class FavoritesAty : BaseAty() {
    override fun getLayoutId() = R.layout.aty_favorites

    override fun initView() {
        updateTabs(0)
        showTab(0)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_back -> finish()
            R.id.tv_product -> {
                updateTabs(0)
                showTab(0)
            }
            R.id.tv_store -> {
                updateTabs(1)
                showTab(1)
            }
        }
    }

    override fun initData() {
        ll_back.setOnClickListener(this)
        tv_product.setOnClickListener(this)
        tv_store.setOnClickListener(this)
    }

    /**
     * Stays null until its tab is first shown; afterwards the same instance is reused.
     */
    private var productFragment: CollectCommoditiesFragment? = null
    private var storeFragment: CollectStoreFragment? = null

    /**
     * Existing fragments are hidden first and the selected one is added or shown in the same
     * transaction, so after commit only that fragment is visible; an index other than 0 or 1
     * leaves both hidden.
     */
    private fun showTab(index: Int) {
        val ft = supportFragmentManager.beginTransaction()
        hideFragments(ft)
        when (index) {
            0 -> {
                if (productFragment == null) {
                    productFragment = CollectCommoditiesFragment.instance
                    ft.add(R.id.content, productFragment!!)
                } else {
                    ft.show(productFragment!!)
                }
            }
            1 -> {
                if (storeFragment == null) {
                    storeFragment = CollectStoreFragment.obtain()
                    ft.add(R.id.content, storeFragment!!)
                } else {
                    ft.show(storeFragment!!)
                }
            }
        }
        ft.commit()
    }

    /**
     * Both headers are reset to gray with hidden underlines, then one is highlighted; any index
     * other than 0 highlights the store tab through the else branch.
     */
    private fun updateTabs(index: Int) {
        findViewById<TextView>(R.id.tv_product).setTextColor(resources.getColor(R.color.black99))
        findViewById<TextView>(R.id.tv_store).setTextColor(resources.getColor(R.color.black99))
        findViewById<ImageView>(R.id.iv_line1).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.iv_line2).visibility = View.INVISIBLE
        when (index) {
            0 -> {
                findViewById<TextView>(R.id.tv_product).setTextColor(resources.getColor(R.color.orange))
                findViewById<ImageView>(R.id.iv_line1).visibility = View.VISIBLE
            }
            else -> {
                findViewById<TextView>(R.id.tv_store).setTextColor(resources.getColor(R.color.orange))
                findViewById<ImageView>(R.id.iv_line2).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fragments not yet created are skipped, since hide needs a fragment that has been added.
     */
    private fun hideFragments(ft: FragmentTransaction) {
        if (productFragment != null) {
            ft.hide(productFragment!!)
        }
        if (storeFragment != null) {
            ft.hide(storeFragment!!)
        }
    }
}
