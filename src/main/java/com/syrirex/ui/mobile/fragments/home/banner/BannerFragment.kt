/*
 * Shows an auto-scrolling carousel of banners with a page indicator, fed by BannerViewModel's
 * banner list. Each emitted list reconfigures the pager and gives it a new adapter, which inflates
 * one page per banner up front. Glide loads each page's image when the pager instantiates that
 * page. Tapping an image opens WebViewActivity with that banner's link. The indicator is then
 * bound to the pager's inner ViewPager so it follows the same pages.
 */
package com.syrirex.ui.mobile.fragments.home.banner

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.PagerAdapter
import com.syrirex.R
import com.syrirex.ui.mobile.activities.WebViewActivity
import com.bumptech.glide.Glide
import com.rd.PageIndicatorView
import com.tmall.ultraviewpager.UltraViewPager
import com.tmall.ultraviewpager.transformer.UltraDepthScaleTransformer
import org.koin.androidx.viewmodel.ext.android.viewModel

class BannerFragment : Fragment() {
    /**
     * Koin provides a view model scoped to this fragment, so the banner list outlives re-creation
     * of the fragment's view.
     */
    private val vm: BannerViewModel by viewModel()
    private var bannerPosition = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_banner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each emission rebuilds the pager and adapter from the new list. The view is the
        // lifecycle owner, so updates only arrive while it is started and stop with the view.
        vm.banner.observe(viewLifecycleOwner, Observer { list ->
            with(this@BannerFragment.view!!.findViewById<UltraViewPager>(R.id.vBanner)) {
                setPageTransformer(false, UltraDepthScaleTransformer())
                setMultiScreen(0.99f)
                setAutoScroll(4000)
                itemRatio = 3.175925925925926
                setAutoMeasureHeight(true)
                scrollMode = UltraViewPager.ScrollMode.HORIZONTAL
                adapter = object : PagerAdapter() {
                    // Page views are inflated once in init and kept for the adapter's life, so the
                    // same view is re-added when the pager returns to a position.
                    private val pagers = arrayListOf<View>()
                    override fun instantiateItem(container: ViewGroup, position: Int): Any {
                        bannerPosition = position
                        // The image URL is reloaded into the page's image view each time the page
                        // is instantiated.
                        Glide.with(pagers[position])
                            .load(list[position].url)
                            .into(
                                (pagers[position].findViewById<AppCompatImageView>(R.id.vItemContent))
                            )

                        container.addView(pagers[position])
                        // The page view itself is the key object, which is why isViewFromObject
                        // compares by equality and destroyItem casts it back to View.
                        return pagers[position]
                    }

                    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                        container.removeView(obj as View)
                    }

                    override fun isViewFromObject(view: View, obj: Any): Boolean {
                        return view == obj
                    }

                    override fun getCount(): Int {
                        // The count matches the list one to one, so an empty list gives zero
                        // pages.
                        return pagers.size
                    }

                    init {
                        list.map { banner ->
                            View.inflate(context, R.layout.fragment_banner_item, null)
                                .apply {
                                    findViewById<AppCompatImageView>(R.id.vItemContent)
                                        .setOnClickListener {
                                            val intent =
                                                Intent(this@with.context, WebViewActivity::class.java)
                                            // The banner's link_url, not its image url, is passed
                                            // under the "url" key.
                                            intent.putExtra("url", banner.link_url)
                                            startActivity(intent)
                                        }
                                }
                        }.forEach { pagers.add(it) }
                    }
                }
            }

            with(this@BannerFragment.view!!.findViewById<PageIndicatorView>(R.id.vBannerPagerIndicator)) {
                setViewPager(this@BannerFragment.view!!.findViewById<UltraViewPager>(R.id.vBanner).viewPager)
            }
        })
    }
}
