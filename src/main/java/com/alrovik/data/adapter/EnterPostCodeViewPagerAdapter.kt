/*
 * Supplies a ViewPager with one inflated page per PostcodeViewPager entry. The pager calls
 * instantiateItem to build and attach a page, uses the returned view itself as that page's key,
 * and calls destroyItem to detach it.
 */
package com.alrovik.data.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.alrovik.R
import com.alrovik.data.model.PostcodeViewPager

/** The intro pages of the postcode screen: a picture, a title and a line. */
class EnterPostCodeViewPagerAdapter(private val activity: Activity, private val pages: ArrayList<PostcodeViewPager>) :
    PagerAdapter() {

    override fun getCount(): Int = pages.size

    /**
     * instantiateItem returns the page view as its key, so an identity check is enough to pair a
     * view with its page.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated without attaching; the addView call below attaches it, which PagerAdapter
        // requires before the view is returned.
        val view = LayoutInflater.from(activity).inflate(R.layout.item_postcode_pager, container, false)
        view.findViewById<ImageView>(R.id.ivImage).setImageResource(pages[position].image)
        view.findViewById<TextView>(R.id.tvTitle).text = pages[position].title
        view.findViewById<TextView>(R.id.tvSubtitle).text = pages[position].subtitle
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
