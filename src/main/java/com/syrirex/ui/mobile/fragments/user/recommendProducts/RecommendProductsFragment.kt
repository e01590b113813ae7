/*
 * Shows the given products in a two-column grid. create puts the list in the arguments bundle,
 * onCreate reads it into the adapter, and onViewCreated attaches that adapter and a grid layout
 * manager to the list.
 */
package com.syrirex.ui.mobile.fragments.user.recommendProducts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrirex.R
import com.syrirex.repo.data.model.RecommendProduct

class RecommendProductsFragment : Fragment() {

    companion object {
        private const val IN_PRODUCTS = "products"

        /**
         * Build the fragment only through this method; without the bundle, the `!!` in onCreate
         * throws.
         */
        fun create(products: List<RecommendProduct>) : RecommendProductsFragment {
            val fragment = RecommendProductsFragment()
            val args = Bundle()
            // Copied into an ArrayList because the bundle stores only an ArrayList of parcelables.
            args.putParcelableArrayList(IN_PRODUCTS, ArrayList(products))
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * The adapter lives as long as the fragment, so its products stay loaded when only the view is
     * recreated.
     */
    private val adapter = RecommendProductListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads from the arguments, which are kept when the system recreates the fragment.
        adapter.products = arguments!!.getParcelableArrayList<RecommendProduct>(IN_PRODUCTS)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recommend_product, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.productList).adapter = adapter
        // The span count of 2 gives two products per row.
        requireView().findViewById<RecyclerView>(R.id.productList).layoutManager =
            GridLayoutManager(context, 2)
    }
}
