/*
 * Shows the opening screen of the vision-test flow: an auto-playing banner of four step images, a
 * toolbar purchase link, help-video and gesture-tutorial entry points, and one next-step button
 * whose action depends on state. The shared view model's user info chooses the button's role: with
 * glass bound, nextStep wires it to read a system property and either show a resolution dialog or
 * continue to userAlreadyBindGlassProgress; otherwise it opens BindDeviceFragment.
 * userAlreadyBindGlassProgress then routes by profile count, or straight to VTStepsActivity when
 * LTPValue is 1. LTPValue also decides whether nextStep is wired at once and whether onResume
 * refreshes data, and onStart shows the gesture tutorial one time, tracked by a preference flag.
 */
package com.syrirex.ui.mobile.fragments.vt.vtSteps.steps

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.syrirex.R
import com.syrirex.common.LTPValue
import com.syrirex.common.amp
import com.syrirex.common.observeOnce
import com.syrirex.ui.mobile.activities.GestureTutorialActivity
import com.syrirex.ui.mobile.activities.HelpVideoPlayActivity
import com.syrirex.ui.mobile.activities.VTStepsActivity
import com.syrirex.ui.mobile.activities.WebViewActivity
import com.syrirex.ui.mobile.fragments.bindDevice.BindDeviceFragment
import com.syrirex.ui.mobile.fragments.vt.vtSteps.VTStepsViewModel
import com.syrirex.ui.view.AEyeButton
import com.bumptech.glide.request.RequestOptions

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.qualifier.named

import timber.log.Timber

class VTStep1HomeFragment : Fragment() {


    /**
     * Obtained with sharedViewModel, so it is scoped to the host activity and the same instance is
     * seen by the step fragments that this screen swaps into navHost.
     */
    private val viewModel by sharedViewModel<VTStepsViewModel>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_vision_test_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<com.youth.banner.Banner>(R.id.banner).isAutoPlay(true);


        view.findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.home_tab_vt)
        // The listener returns true for every item, so all toolbar menu clicks count as handled
        // even when only menuGlassState does anything.
        view.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            if (it.itemId == R.id.menuGlassState) {
                amp().logEvent("click buy aeye glass")

                val intent =
                        Intent(context, WebViewActivity::class.java)
                intent.putExtra(
                        "url",
                        "https://shop.example/s/1000000000"
                )
                startActivity(intent)
            }
            return@setOnMenuItemClickListener true
        }
        val banner =
                view.findViewById<com.youth.banner.Banner>(R.id.banner)
        //设置banner样式
        banner.setBannerStyle(1)
        //设置图片加载器
        banner.setImageLoader(object : com.youth.banner.loader.ImageLoaderInterface<ImageView>{
            override fun displayImage(
                context: Context?,
                path: Any?,
                imageView: ImageView?
            ) {
                // path is one of the mipmap resource ids passed to setImages below, which Glide
                // loads as a resource; fitCenter scales each image to fit inside the view without
                // changing its aspect ratio.
                com.bumptech.glide.Glide.with(imageView!!)
                        .load(path).apply(RequestOptions().fitCenter())
                        .into(imageView)

            }

            override fun createImageView(context: Context?): ImageView {
                return ImageView(context)
            }
        })



        //设置图片网址或地址的集合
        banner.setImages(listOf(R.mipmap.step1, R.mipmap.step2, R.mipmap.step3, R.mipmap.step4))
        //设置banner动画效果
        banner.setBannerAnimation(com.youth.banner.Transformer.Default)
        //设置自动轮播
        banner.isAutoPlay(true)
        //设置轮播时间
        banner.setDelayTime(5000)
        //设置指示器位置（当banner模式中有指示器时）
        banner.setIndicatorGravity(6)
        //banner设置方法全部调用完毕时最后调用(start)
        banner.start()

        view.findViewById<TextView>(R.id.goHelpVideo).setOnClickListener {
            amp().logEvent("click help video")
            startActivity(Intent(context, HelpVideoPlayActivity::class.java))
        }

        view.findViewById<TextView>(R.id.gestureLearningEntrance).setOnClickListener {
            amp().logEvent("click gesture tutorial")
            startActivity(Intent(context, GestureTutorialActivity::class.java))
        }


    }


    /**
     * The action bar is only configured when the host is an AppCompatActivity that has one; the up
     * arrow enabled here is handled in onOptionsItemSelected.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as? AppCompatActivity)?.let {
            it.supportActionBar?.apply {
                title = "测视力"
                setDisplayHomeAsUpEnabled(true)
            }
        }


        // For LTPValue 1 or 2 the button is wired to nextStep before any user info arrives; a
        // later userInfo value can still rewire it, because setOnClickListener replaces the
        // previous listener.
        if(LTPValue == 1 || LTPValue == 2){
            nextStep()
        }

        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed and view!!
        // inside it refers to a live view. Each emission resets the menu title, the button label
        // and its listener, so repeated emissions never stack listeners.
        viewModel.userInfo.observe(viewLifecycleOwner, Observer {
            if (it.isBindWithGlass) {
                view!!.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menuGlassState).also {
                    it.title = "购买小易眼镜"
                }
                nextStep()


            } else {
                view!!.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menuGlassState).also {
                    it.title = "没有小易眼镜？去购买"
                }
                view!!.findViewById<AEyeButton>(R.id.nextStepButton).also { btn ->
                    btn.text = "绑定小易眼镜"
                    view!!.findViewById<AEyeButton>(R.id.nextStepButton).let {
                        it.setOnClickListener {
                            amp().logEvent("click nex")
                            userNotBindGlassProgress()
                        }
                    }

                }

            }

        })

    }
    /**
     * For LTPValue 0 or 2, refreshData runs on every resume, including the return from
     * BindDeviceFragment or from any activity launched here.
     */
    override fun onResume() {
        super.onResume()
        if(LTPValue == 0 || LTPValue == 2){
            viewModel.refreshData()

        }
    }

    /**
     * Only relabels the button and installs its listener; the property check and navigation run on
     * each tap, not when this is called.
     */
    fun nextStep(){
        view!!.findViewById<AEyeButton>(R.id.nextStepButton).also { btn ->
            btn.text = "开始检测"

            view!!.findViewById<AEyeButton>(R.id.nextStepButton).let {
                it.setOnClickListener {
                    amp().logEvent("click nex")

                    // Read on every tap, so a change made in the settings screen takes effect the
                    // next time the button is pressed.
                    val value = getSystemProperty("persist.sys.rog.configmode");
                    Timber.d("当前的值： $value")




                    // Exactly one path runs per tap: "1" shows the dialog, any other non-null
                    // value such as "0" goes straight to userAlreadyBindGlassProgress, and null is
                    // handled by the check below.
                    value?.also {
                        if (it == "1") {
                            //提示需要调整分辨率
                            val dialogView = View.inflate(context!!, R.layout.dialog_patient_info, null)
                            // setCancelable(false) stops back presses and outside taps from
                            // closing the dialog, so only the two buttons dismiss it.
                            val dialog: android.app.AlertDialog = android.app.AlertDialog.Builder(context!!)
                                    .setView(dialogView)
                                    .setCancelable(false)
                                    .create()
                            // The patient-info dialog layout is reused here, with its name field
                            // acting as the dialog title.
                            dialogView.findViewById<AppCompatTextView>(R.id.vPatientName).also { name ->
                                name.text = "温馨提示"
                            }

                            dialogView.findViewById<AppCompatTextView>(R.id.vMessage).apply {
                                // Html.fromHtml turns the br and font tags into a line break and
                                // red colored text, and the spanned result is wrapped in a
                                // SpannableString for the text view.
                                val style = Html.fromHtml("为了准确的测量结果，请设置分辨率，操作步骤如下：<br/> <font color='red'> " +
                                        "关闭智能分辨率" +
                                        "> 选择WQHD" +
                                        "</font> ")

                                text = SpannableString(
                                        style
                                )
                            }
                            dialogView.findViewById<AEyeButton>(R.id.vOk).apply {
                                text = "去设置"
                            }

                            // Opens the resolution settings and closes the dialog, so on return
                            // the user taps again and the property is read afresh.
                            dialogView.findViewById<AEyeButton>(R.id.vOk).setOnClickListener {
                                goSetting( "android.intent.action.MAIN")
                                dialog.dismiss()
                            }

                            dialogView.findViewById<AEyeButton>(R.id.vCancel).setOnClickListener {
                                dialog.dismiss()
                            }


                            dialog.show()


                        } else {
                            //直接检查是否有配置文件 跳转
                            userAlreadyBindGlassProgress()

                        }
                    };


                    if (value == null) {
                        //直接检查是否有配置文件 跳转
                        userAlreadyBindGlassProgress()
                    }

                }
            }

        }
    }



    /**
     * Calls the hidden android.os.SystemProperties.get(String) through reflection. Any exception,
     * whether from class lookup, method lookup, the invoke, or casting a null result to String, is
     * caught and logged, and the method then returns null.
     */
    @SuppressLint("PrivateApi")
    fun getSystemProperty(key: String): String? {
        var value: String? = null
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            value = get.invoke(null, key) as String
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return value
    }

    fun goSetting( action:  String){
        // Uses the action passed by the caller together with the launcher category and an explicit
        // component in the system settings package that names the resolution settings activity.
        val intent = Intent(action)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val cn = ComponentName("com.android.settings", "com.android.settings.ResolutionSettingsActivity")
        intent.setComponent(cn)
        startActivity(intent)
    }


    /**
     * onStart runs each time the fragment becomes visible; the flag defaults to true, so the
     * tutorial opens on the first start only, and is then stored as false with apply, which writes
     * asynchronously.
     */
    override fun onStart() {
        super.onStart()

        //取出缓存数据


        val showGestureTutorialAutomatically = sp.getBoolean("show_gesture_tutorial_automatically", true)
        if (showGestureTutorialAutomatically) {
            //跳转到手势操作说明页面
            startActivity(
                Intent(
                    context!!,
                    GestureTutorialActivity::class.java
                )
            )
            //修改标志置false
            sp.edit().putBoolean("show_gesture_tutorial_automatically", false).apply()
        }


    }

    /**
     * 用户没有绑定眼镜
     */
    internal fun userNotBindGlassProgress() {
        //跳转到绑定页面
        fragmentManager?.beginTransaction()
                ?.replace(R.id.navHost, BindDeviceFragment())
                ?.addToBackStack(null)
                ?.commit()
    }

    /**
     * 用户已经绑定过小易眼镜
     */
    internal fun userAlreadyBindGlassProgress() {

        // With LTPValue 1 the profile lookup is skipped and VTStepsActivity opens directly.
        if (LTPValue == 1) {
            startActivity(
                    Intent(context,
                            VTStepsActivity::class.java)
            )
        } else {
            // The destination depends on the size of the profile list: null does nothing, 0 opens
            // profile creation, 1 tries that profile, and any larger count, for example 3, opens
            // the profile chooser.
            viewModel.profiles.observeOnce(this, Observer {
                when (it?.size) {
                    null -> Unit
                    0 -> {
                        fragmentManager?.beginTransaction()
                                ?.replace(R.id.navHost, VTStep2CreateNewProfileFragment())
                                ?.addToBackStack(null)
                                ?.commit()
                    }
                    1 -> {
                        // Navigation to the tips step only happens when useProfile returns true;
                        // on false this screen stays as it is.
                        if (viewModel.useProfile(it.first())) {
                            fragmentManager?.beginTransaction()
                                    ?.replace(R.id.navHost, VTStep4TipsFragment())
                                    ?.addToBackStack(null)
                                    ?.commit()
                        }
                    }
                    else -> {
                        fragmentManager?.beginTransaction()
                                ?.replace(R.id.navHost, VTStep3ChooseProfileFragment())
                                ?.addToBackStack(null)
                                ?.commit()
                    }
                }
            })

            viewModel.run {
                // One observer however often the button is tapped.
                useProfileError.removeObservers(this@VTStep1HomeFragment)
                // This observer uses the fragment rather than its view as owner, so it stays
                // registered until the fragment itself is destroyed; any non-null message is shown
                // in a dialog with a single OK button.
                useProfileError.observe(this@VTStep1HomeFragment, Observer {
                    if (it != null) {
                        AlertDialog.Builder(context!!)
                                .setMessage(it)
                                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                                    dialog.dismiss()
                                }
                                .show()
                    }
                })
            }

        }

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow is routed to the activity's back handling, which first pops the
            // fragment transactions this screen added to the back stack.
            android.R.id.home -> {
                activity?.onBackPressed();true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Koin resolves this lazily with the config qualifier, so the lookup first happens when
     * onStart reads the tutorial flag.
     */
    private val sp: SharedPreferences by inject(named("config"))


}
