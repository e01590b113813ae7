/*
 * Shows the vision report held by the shared VTStepsViewModel and lets the user share a screenshot
 * of it to WeChat. Observers on the view model switch the layout between the normal report
 * (profile) and a fallback with a network-error card (sqlite_profile, loaded after an error),
 * while loading drives the progress bar. The global LTPValue picks a mode once, when the activity
 * is created. With 1, the user card shows the test's eye values, the cards are blurred, and a save
 * button passes the values to LoginActivity, whose OK result closes the report with a back press.
 * Shares reuse one cached bitmap of share_content, which is recycled in onDestroy.
 */
package com.syrirex.ui.mobile.fragments.vt.vtSteps.steps
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer

import com.syrirex.R
import com.syrirex.common.LTPValue
import com.syrirex.common.addEBlurCover
import com.syrirex.common.amp
import com.syrirex.common.handleException
import com.syrirex.common.safeObserver
import com.syrirex.common.toByteArray
import com.syrirex.ui.mobile.activities.LoginActivity
import com.syrirex.ui.mobile.fragments.problem.ServerBrokenFragment
import com.syrirex.ui.mobile.fragments.reportCards.predictionCard.V1PredictionCardFragment
import com.syrirex.ui.mobile.fragments.reportCards.userInfoCard.V1UserInfoCardFragment
import com.syrirex.ui.mobile.fragments.vt.vtSteps.VTStepsViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.qiniu.android.storage.UploadManager
import com.lorretec.api.model.RespAEyeReport
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI

import net.glxn.qrgen.android.QRCode

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Request code for LoginActivity; onActivityResult does not check it and reacts to any RESULT_OK.
 */
const val REQUST_CODE = 20001
const val RESULT_CODE = 20002
const val CREATE_REQUST_CODE = 20003

class VTStep7ReportFragment : Fragment() {

    private val wxApi: IWXAPI by inject()
    private val uploadManager: UploadManager by inject()
    private lateinit var popupDialog: PopupWindow
    internal val viewModel: VTStepsViewModel by sharedViewModel()
    /**
     * Tag by which showServerBroken and hideApiErrorIfNecessary find the error fragment in
     * childFragmentManager.
     */
    private val fragmentTagServerBroken = "server-broken"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Required so that onCreateOptionsMenu adds the share item to the action bar.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vtreport, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.report_share, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuShareReport -> {
                // Routes the menu item through the timeline icon's click listener, so it logs and
                // shares exactly as a tap on that icon does.
                requireView().findViewById<AppCompatImageView>(R.id.shareWeChatStatus).performClick()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The QR bitmap is generated locally from a fixed address each time the view is created.
        requireView().findViewById<ImageView>(R.id.qrCode).setImageBitmap(
                QRCode.from("https://downloads.example/unifier_downloader/download.html").bitmap()
        )
        requireView().findViewById<AppCompatImageView>(R.id.shareWeChatFriend)
                .setOnClickListener {
                    amp().logEvent("click share wechat friend")
                    wechatShare(SendMessageToWX.Req.WXSceneSession)
                }
        requireView().findViewById<AppCompatImageView>(R.id.shareWeChatStatus)
                .setOnClickListener {
                    amp().logEvent("click share wechat status")
                    wechatShare(SendMessageToWX.Req.WXSceneTimeline)
                }

        // The popup is focusable, and a tap anywhere on its content logs and dismisses it.
        val moneyModalView = layoutInflater.inflate(R.layout.dialog_money_modal, view as ViewGroup, false)
        popupDialog = PopupWindow(moneyModalView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupDialog.contentView.setOnClickListener {
            amp().logEvent("click to dismiss money modal dialog")
            popupDialog.dismiss()
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireActivity() as AppCompatActivity).supportActionBar?.apply {
            show()
            title = "视力报告"
        }

        // A null value is ignored; true shows the progress bar and false hides it.
        viewModel.loading.observe(this, Observer { loading ->
            loading?.let {
                if (it) {
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()
                } else requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
            }
        })

        // On any error the view model is asked for the locally stored data, which arrives through
        // sqlite_profile, and the exception goes to handleException if a context is still
        // attached.
        viewModel.error.observe(this, safeObserver {
            viewModel.selectSqlite()
            context?.let { context -> context.handleException(it) }
        })


        // Fallback layout: user info comes from the stored data, the summary is hidden, the
        // network error card is shown and the prediction card is hidden. The card's retry calls
        // generateReport again.
        viewModel.sqlite_profile.observe(this, safeObserver {

            (childFragmentManager.findFragmentById(R.id.basicInfoCard) as V1UserInfoCardFragment)
                    .apply {
                        // it.report must be non-null here, or !! throws.
                        setData(it.report!!.age, it)
                        hideHistoryItem()
                    }
            requireView().findViewById<CardView>(R.id.summaryCard).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.networkErrorCard).visibility = View.VISIBLE


            this.closeFragment((childFragmentManager.findFragmentById(R.id.predictionCard) as V1PredictionCardFragment))
            this.childFragmentManager.beginTransaction()
            (childFragmentManager.findFragmentById(R.id.problemContainer_network) as ServerBrokenFragment).apply {
                onRefreshListener = {
                    viewModel.generateReport()
                }
            }
        })

        // Normal layout, the reverse of the fallback: the error card is hidden, the summary and
        // prediction card are shown, and then they are filled.
        viewModel.profile.observe(this, safeObserver {

            //显示正常布局
            val predictionCard:V1PredictionCardFragment=(childFragmentManager.findFragmentById(R.id.predictionCard) as V1PredictionCardFragment)
            requireView().findViewById<CardView>(R.id.networkErrorCard).apply {
                visibility=View.GONE
            }
            requireView().findViewById<CardView>(R.id.summaryCard).apply {
                visibility=View.VISIBLE
            }
            this.showFragment(predictionCard)



            (childFragmentManager.findFragmentById(R.id.basicInfoCard) as V1UserInfoCardFragment)
                    .apply {
                        setData(it.report!!.age, it)
                        hideHistoryItem()
                    }

            // A 2 is reset to 0 once a report arrives. The save-button block below has already run
            // by then, so this affects only later reads of LTPValue.
            if (LTPValue==2){
                LTPValue=0
            }

            showReport(it.report!!)

        })


        // LTPValue is read only once, here. Values other than 0, 1 and 2 leave the save button as
        // the layout defines it.
        if (LTPValue==0 || LTPValue==2){
            requireView().findViewById<Button>(R.id.saveFile).apply {
                visibility=View.GONE
            }

        }else if (LTPValue==1){
           (childFragmentManager.findFragmentById(R.id.basicInfoCard) as V1UserInfoCardFragment)
               .apply {

                   // In this mode the card takes the vision values that VTStep4TipsFragment stored
                   // from the game result, not a server profile.
                   setEData(viewModel.leftEyeVision,viewModel.rightEyeVision)
                   hideHistoryItem()
               }

            addEBlurCover(
                requireView().findViewById<ViewGroup>(R.id.predictionCard),
                    requireView().findViewById<ViewGroup>(R.id.networkErrorCard),
                    requireView().findViewById<ViewGroup>(R.id.summaryCard)
                )
                requireView().findViewById<Button>(R.id.saveFile).visibility=View.VISIBLE
                // Removes this report before opening LoginActivity with both values; an OK result
                // from it triggers the back press in onActivityResult.
                requireView().findViewById<Button>(R.id.saveFile).setOnClickListener {
                    fragmentManager?.beginTransaction()?.remove(this)?.commit()
                    val intent = Intent(this.activity, LoginActivity::class.java)
                    intent.putExtra("left_vision",viewModel.leftEyeVision)
                    intent.putExtra("right_vision",viewModel.rightEyeVision)
                    this.startActivityForResult(intent,REQUST_CODE)
                }

        }





    }


    private var screenCapture: Bitmap? = null

    /**
     * The thumbnail is scaled to a tenth of each side before toByteArray; for example, a 1080x2400
     * capture gives a 108x240 thumbnail.
     */
    private fun wechatShare(scene: Int) {
        val req = SendMessageToWX.Req()

        captureScreen()

        screenCapture?.let { bitmap  ->
            req.message = WXMediaMessage().apply {
                mediaObject = WXImageObject(bitmap)
                thumbData = (bitmap .width * 0.1f).toInt().let {
                    val thumbBitmap = Bitmap.createScaledBitmap(bitmap ,
                            it, (bitmap .height * 0.1f).toInt(), true)
                    thumbBitmap.toByteArray()
                }
            }
            req.scene = scene
        }



        wxApi.sendReq(req)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Frees the pixels of the cached capture along with the fragment.
        screenCapture?.recycle()
    }

    /**
     * Adds the error fragment only when none with the tag exists, and puts the add on the back
     * stack so that hideApiErrorIfNecessary can undo it with one pop.
     */
    private fun showServerBroken() {
        val fm = childFragmentManager
        if (fm.findFragmentByTag(fragmentTagServerBroken) == null) {
            fm.beginTransaction()
                    .add(R.id.problemContainer, ServerBrokenFragment().apply {
                        onRefreshListener = {
                            viewModel.generateReport()
                        }
                    }, fragmentTagServerBroken)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * it.v1Prediction must be non-null. The error fragment is removed first, and a failed image
     * load shows the empty-records placeholder.
     */
    private fun showReport(it: RespAEyeReport) {
        hideApiErrorIfNecessary()
        (childFragmentManager.findFragmentById(R.id.predictionCard) as V1PredictionCardFragment)
                .setDataBy(it.age, it.v1Prediction!!)

        Glide.with(this).load(it.tipImage)
                .apply(RequestOptions()
                        .error(R.mipmap.empty_vision_test_records))
                .into(requireView().findViewById<AppCompatImageView>(R.id.tipImage))
    }

    private fun hideApiErrorIfNecessary() {
        if (childFragmentManager.findFragmentByTag(fragmentTagServerBroken) != null) {
            // Pops synchronously, so the error fragment is gone before the cards are filled.
            childFragmentManager.popBackStackImmediate()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK == resultCode){
           activity?.onBackPressed()
        }
    }


    /**
     * Only the first capture is taken, and later shares reuse it even if the report has changed
     * since. share_content must already be laid out, because a zero width or height makes
     * createBitmap throw.
     */
    private fun captureScreen() {
        if (screenCapture != null) {
            return
        }
        screenCapture = Bitmap.createBitmap(
                requireView().findViewById<ConstraintLayout>(R.id.share_content).width,
                requireView().findViewById<ConstraintLayout>(R.id.share_content).height,
                Bitmap.Config.ARGB_8888
        )
        screenCapture?.let {
            val canvas = Canvas(it)
            // A new ARGB_8888 bitmap is transparent, so the window background is painted first to
            // give the image an opaque backdrop.
            canvas.drawColor(ContextCompat.getColor(requireContext(), R.color.windowBackground))

            // Share buttons are hidden while drawing so they don't appear in the image
            requireView().findViewById<AppCompatImageView>(R.id.shareWeChatStatus)
                    .visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.shareWeChatFriend)
                    .visibility = View.GONE
            // draw renders at once while the buttons are gone, and they are made visible again
            // straight afterwards.
            requireView().findViewById<ConstraintLayout>(R.id.share_content).draw(canvas)

            requireView().findViewById<AppCompatImageView>(R.id.shareWeChatStatus)
                    .visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.shareWeChatFriend)
                    .visibility = View.VISIBLE
        }
    }


    fun  closeFragment(fragment: Fragment) {
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        // commit() schedules the hide to run after the current work, not immediately.
        ft.hide(fragment)
        ft.commit()
    }

    fun  showFragment(fragment: Fragment) {
        // Skips the transaction when the fragment is already visible, since profile updates can
        // arrive more than once.
        if (fragment.isHidden) {
            val fm = childFragmentManager
            val ft = fm.beginTransaction()
            ft.show(fragment)
            ft.commit()
        }
    }

}
