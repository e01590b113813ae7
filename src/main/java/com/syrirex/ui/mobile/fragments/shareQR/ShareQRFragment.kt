/*
 * Shows a share card with a QR code and the logged-in user's avatar, name and sign-in day count,
 * and shares a picture of that card through the WeChat SDK. The user fields are filled from the
 * view model's userInfo LiveData once the activity is created. Each share button logs an analytics
 * event, renders the card to a bitmap through captureScreen, and sends it as an image message with
 * a one-tenth-size thumbnail. The two buttons differ only in the target scene. The bitmap is made
 * on the first tap and kept in screenCapture for the rest of the fragment's life.
 */
package com.syrirex.ui.mobile.fragments.shareQR

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.toByteArray
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.IWXAPI

import de.hdodenhof.circleimageview.CircleImageView

import net.glxn.qrgen.android.QRCode

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ShareQRFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_share_qr, container, false)
    }

    /**
     * Koin supplies the SDK client and a view model scoped to this fragment; both resolve lazily,
     * on the first click and in onActivityCreated respectively.
     */
    private val wxApi by inject<IWXAPI>()
    private val viewModel by viewModel<ShareQRViewModel>()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The QR code encodes a fixed download address and is generated at QRGen's default bitmap
        // size.
        requireView().findViewById<ImageView>(R.id.shareQRCode)
            .setImageBitmap(
                QRCode
                    .from("https://downloads.example/app/download.html")
                    .bitmap()
            )

        requireView().findViewById<AppCompatImageView>(R.id.shareWeChatFriend).apply {
            setOnClickListener {
                amp().logEvent("click share wechat friend")
                // captureScreen runs inside the request builder, so the bitmap exists before it is
                // wrapped into the message.
                wxApi.sendReq(
                    SendMessageToWX.Req().apply {
                        captureScreen()
                        screenCapture?.let { bmp ->
                            val imgObj = WXImageObject(bmp)
                            message = WXMediaMessage()
                            with(message) {
                                mediaObject = imgObj
                                // The thumbnail is the capture scaled to a tenth per side with
                                // filtering: a 1080 by 1600 card gives 108 by 160, and toInt
                                // truncates, so a 95-pixel width gives 9.
                                thumbData = Bitmap.createScaledBitmap(
                                    bmp, (bmp.width * 0.1f).toInt(), (bmp.height * 0.1f).toInt(), true
                                ).toByteArray()
                                // WXSceneSession sends to a single chat, matching the friend
                                // button; the status handler below is identical apart from using
                                // WXSceneTimeline.
                                scene = SendMessageToWX.Req.WXSceneSession
                            }
                        }
                    })
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.shareWeChatStatus).apply {
            setOnClickListener {
                amp().logEvent("click share wechat status")
                wxApi.sendReq(
                    SendMessageToWX.Req().apply {
                        captureScreen()
                        screenCapture?.let { bmp ->
                            val imgObj = WXImageObject(bmp)
                            message = WXMediaMessage()
                            with(message) {
                                mediaObject = imgObj
                                thumbData = Bitmap.createScaledBitmap(
                                    bmp, (bmp.width * 0.1f).toInt(), (bmp.height * 0.1f).toInt(), true
                                ).toByteArray()
                                scene = SendMessageToWX.Req.WXSceneTimeline
                            }
                        }
                    })
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.apply {
            title = getString(R.string.fragment_title_personal_share_qr)
            setDisplayHomeAsUpEnabled(true)
        }

        // The fragment is the lifecycle owner here; a null user leaves the card's fields as the
        // layout defines them.
        viewModel.userInfo.observe(this) { user ->
            user?.let {
                // Glide ties the load to the fragment's view and shows the mother avatar drawable
                // while the image loads.
                Glide.with(view!!)
                    .load(user.avatar)
                    .apply(RequestOptions().placeholder(R.drawable.ic_avatar_mother))
                    .into(requireView().findViewById<CircleImageView>(R.id.avatar))
                requireView().findViewById<AppCompatTextView>(R.id.userName)
                    .text = user.name
                requireView().findViewById<TextView>(R.id.signInDays)
                    .text = user.signInDays.toString()
            }
        }
    }

    /**
     * Both share listeners read this after captureScreen fills it, and nothing resets it while
     * this fragment instance lives.
     */
    private var screenCapture: Bitmap? = null

    // Renders the share card into a bitmap once; later shares reuse it.
    private fun captureScreen() {
        if (screenCapture != null) return
        // The card must already be laid out, because Bitmap.createBitmap throws when width or
        // height is zero; a user tap comes after the first layout pass.
        val target = requireView().findViewById<CardView>(R.id.shareContentCard)
        screenCapture =
            Bitmap.createBitmap(target.width, target.height, Bitmap.Config.ARGB_8888).apply {
                Canvas(this).run {
                    // Filling with the window background first keeps pixels the card does not
                    // paint, such as those outside rounded corners, from staying transparent in
                    // the ARGB_8888 image.
                    drawColor(ContextCompat.getColor(context!!, R.color.windowBackground))
                    requireView().findViewById<CardView>(R.id.shareContentCard).draw(this)
                }
            }
    }
}
