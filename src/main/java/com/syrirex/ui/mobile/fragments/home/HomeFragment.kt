/*
 * Runs the home screen: it binds a Koin-provided HomeViewModel to the views and renders paged
 * articles, a score dial, per-eye readings, a trend chart, an update prompt and a drop-down list
 * of profiles. Observers tied to the fragment's own lifecycle are registered in onCreate, view
 * click listeners in onViewCreated, and observers tied to viewLifecycleOwner in onActivityCreated.
 * onResume then asks the ViewModel to load data and check for updates unless getLTPValue() returns
 * 1. Picking a profile in the pop-up saves its id under the "file id" preference and calls
 * loadHomePage, whose results come back through the frontPage and history observers.
 */
package com.syrirex.ui.mobile.fragments.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.core.widget.PopupWindowCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.syrirex.R
import com.syrirex.common.Preference
import com.syrirex.common.amp
import com.syrirex.common.dp
import com.syrirex.common.getLTPValue
import com.syrirex.repo.HomeWindowData
import com.syrirex.repo.NetworkState
import com.syrirex.ui.mobile.activities.AeyeTrainingActivity
import com.syrirex.ui.mobile.activities.EnrollProfileActivity
import com.syrirex.ui.mobile.activities.LoginActivity
import com.syrirex.ui.mobile.activities.NotBindDeviceActivity
import com.syrirex.ui.mobile.activities.VisionHelpActivity
import com.syrirex.ui.mobile.fragments.vision_test_activity.ScanStudentCodeHomeFragment
import com.syrirex.ui.mobile.fragments.vt.vtSteps.steps.VTStep1HomeFragment
import com.syrirex.ui.view.AeyeTrendView
import com.syrirex.ui.view.FractionalTurntableView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.lorretec.api.api.RespUpdateAeye
import com.lorretec.api.model.ApiSex
import com.dormetra.update.UpdateHelper

import de.hdodenhof.circleimageview.CircleImageView

import java.io.Serializable

import org.koin.androidx.viewmodel.ext.android.viewModel

import kotlin.math.roundToInt

import timber.log.Timber

class HomeFragment : Fragment() {

    /**
     * Copied from the latest update result in the updateValue observer and read in onStop, where a
     * non-zero value makes the fragment clear the UpdateHelper version info.
     */
    private var forceUpgrade: Int = 0

    /**
     * Resolved lazily through Koin on first access. Because onCreate touches it first, the
     * ViewModel exists before any view is built.
     */
    private val viewModel: HomeViewModel by viewModel()

    /**
     * Created once per fragment instance, not per view, so it survives view recreation. It is
     * attached to the RecyclerView in onViewCreated and fed pages by the articles observer.
     */
    private val articleAdapter = ArticleAdapter()

    /**
     * Remembers which eye's trend is selected, so a later history emission redraws the chart for
     * the same eye instead of resetting to the left one.
     */
    private var isLeftEyeShown: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These observers use the fragment itself as lifecycle owner. LiveData only delivers once
        // that owner is STARTED, which happens after onViewCreated, so the requireView() calls
        // inside them find a view.
        viewModel.listingArticles.articles.observe(this, Observer {
            Timber.d("receive paged articles: $it")
            articleAdapter.submitList(it)
        })

        viewModel.listingArticles.networkState.observe(this, Observer {
            when (it) {
                NetworkState.Loading -> {
                }
                is NetworkState.Error -> {
                }
                NetworkState.Success -> {
                }
            }
        })

        // Mirrors the refresh state onto the pull-to-refresh spinner: on for Loading, off for both
        // Error and Success, so a failed refresh also stops the spinner.
        viewModel.listingArticles.refreshState.observe(this, Observer {
            when (it) {
                NetworkState.Loading -> {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.vRefreshArticles).isRefreshing = true
                }
                is NetworkState.Error -> {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.vRefreshArticles).isRefreshing = false
                }
                NetworkState.Success -> {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.vRefreshArticles).isRefreshing = false
                }
            }
        })

        // Builds the pop-up rows: one per profile using its list position, then an extra "添加档案"
        // row. With two profiles the rows get positions 0 and 1 and the extra row gets 1 + 1 = 2.
        // With none, the extra row alone gets 0. Either way the extra row's first value equals the
        // list's lastIndex, which setProfileWindow compares with row.id to detect a click on it.
        viewModel.profiles.observe(this, Observer { it ->
            val data = mutableListOf<HomeWindowData>()
            if (it.isNotEmpty()) {
                it.forEachIndexed { index, profile ->
                    val homeWindowData = HomeWindowData(index, profile.name, profile.avatar, profile.sex, profile.id)
                    data.add(homeWindowData)
                }
                data.add(HomeWindowData(it.lastIndex + 1, "添加档案", "", ApiSex.UNKNOWN, 0L))
            } else {
                data.add(HomeWindowData(0, "添加档案", "", ApiSex.UNKNOWN, 0L))
            }
            setProfileWindow(data)
        })
    }

    /**
     * The fragment's own requestPermissions is used so the answer arrives in this fragment's
     * onRequestPermissionsResult under the same request code.
     */
    private fun grantCameraPermission() {
        requestPermissions(arrayOf(Manifest.permission.CAMERA), RequestCode_Grant_Camera_Permission)
    }

    /**
     * shouldShowRequestPermissionRationale is true only after an earlier denial. In that case the
     * request waits behind an indefinite Snackbar whose OK action logs the tap and then asks.
     * Otherwise the system dialog is requested straight away.
     */
    private fun attemptGrantCameraPermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            // 技巧：
            // 如果用户第一次拒绝了权限，那么导致该权限被禁用, 则需要用 Snackbar 提示用户
            Timber.d("show rationale")
            Snackbar.make(requireView(), "需要开启相机权限，是否同意？", Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok) {
                    amp().logEvent("click ok to grant the camera permission")
                    grantCameraPermission()
                }
                .show()
        } else {
            Timber.d("grant permission")
            grantCameraPermission()
        }
    }

    /**
     * Checked on each tap of the scan icon rather than cached, because the user can revoke the
     * permission in system settings at any time.
     */
    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    @SuppressLint("PrivateResource")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scan entry: with camera permission it swaps the scanner fragment into navHost and pushes
        // the change onto the back stack. Without it, it starts the permission flow, and
        // onRequestPermissionsResult finishes the same navigation once the permission is granted.
        requireView().findViewById<ImageView>(R.id.imageView).setOnClickListener {
            if (hasCameraPermission()) {
                fragmentManager?.beginTransaction()
                    ?.replace(R.id.navHost, ScanStudentCodeHomeFragment())?.addToBackStack(null)?.commit()
            } else {
                attemptGrantCameraPermission()
            }
        }
        // setCompoundDrawables draws with the drawable's current bounds, so they must be set
        // first. The 30 here is raw pixels, not dp.
        val drawable = resources.getDrawable(R.drawable.ic_icon_xiala)
        drawable.setBounds(0, 0, 30, 30)
        requireView().findViewById<AppCompatTextView>(R.id.appCompatTextView)
            .setCompoundDrawables(null, null, drawable, null);

        requireView().findViewById<RecyclerView>(R.id.vArticleList).layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.vArticleList).adapter = articleAdapter
        requireView().findViewById<RecyclerView>(R.id.vArticleList).addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                DividerItemDecoration.VERTICAL
            )
        )

        // A pull gesture logs the event and invokes the listing's refresh callback. The spinner is
        // then driven by the refreshState observer, not by this listener.
        requireView().findViewById<SwipeRefreshLayout>(R.id.vRefreshArticles).setOnRefreshListener {
            amp().logEvent("click refresh")
            viewModel.listingArticles.refresh.invoke()
        }

        // The ViewModel's patientId goes to the training screen under the "patient id" extra key.
        // The help screen later in this fragment uses the same key.
        requireView().findViewById<ConstraintLayout>(R.id.goTraining).setOnClickListener {
            amp().logEvent("click go training")
            val intent = Intent(context, AeyeTrainingActivity::class.java)
            intent.putExtra("patient id", viewModel.patientId)
            startActivity(intent)
        }
        requireView().findViewById<TextView>(R.id.button).setOnClickListener {
            fragmentManager?.beginTransaction()
                ?.replace(R.id.navHost,
                    VTStep1HomeFragment()
                )?.addToBackStack(null)?.commit()
        }


        // Left-eye tab: turns the left label blue and the right label black, shows
        // viewModel.leftScore in the trend view and records the choice. The right-eye tab below
        // does the mirror image.
        requireView().findViewById<TextView>(R.id.leftEye).setOnClickListener {
            requireView().findViewById<TextView>(R.id.leftEye).setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.textColorLTBlue
                )
            )
            requireView().findViewById<TextView>(R.id.rightEye).setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.upsdk_black
                )
            )
            requireView().findViewById<AeyeTrendView>(R.id.scoreTrend).data = viewModel.leftScore
            isLeftEyeShown = true
        }


        requireView().findViewById<TextView>(R.id.rightEye).setOnClickListener {
            requireView().findViewById<TextView>(R.id.rightEye).setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.textColorLTBlue
                )
            )
            requireView().findViewById<TextView>(R.id.leftEye).setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.upsdk_black
                )
            )
            requireView().findViewById<AeyeTrendView>(R.id.scoreTrend).data = viewModel.rightScore
            isLeftEyeShown = false
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The title is set before the userInfo observer first fires, so it is never left empty
        // while user info loads.
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "首页"
        viewModel.userInfo.observe(viewLifecycleOwner, Observer {
            Timber.d("当前是否绑定${it.isBindWithGlass}")
            // When not bound, the title becomes a link to NotBindDeviceActivity. The bound branch
            // only resets the text and leaves any earlier click listener in place.
            if (it.isBindWithGlass) {
                requireView().findViewById<TextView>(R.id.toolbar_title).text = "首页"
            } else {
                requireView().findViewById<TextView>(R.id.toolbar_title).text = "视力检测仪未绑定 >"
                requireView().findViewById<TextView>(R.id.toolbar_title).setOnClickListener {
                    startActivity(Intent(context, NotBindDeviceActivity::class.java))
                }
            }
        })

        viewModel.frontPage.observe(viewLifecycleOwner, Observer { frontPage ->
            requireView().findViewById<FractionalTurntableView>(R.id.view4).setMinuteValue(frontPage.score)
            requireView().findViewById<FractionalTurntableView>(R.id.view4).setOnTextClickListener {
                fragmentManager?.beginTransaction()
                    ?.replace(R.id.navHost, VTStep1HomeFragment())?.addToBackStack(null)?.commit()
            }

            // A null vision or degree is shown as "未知". For example, vision 4.8 with a null degree
            // gives "左眼：4.8（未知）".
            requireView().findViewById<TextView>(R.id.leftAeyeVistion).text =
                "左眼：${frontPage.left.vision ?: "未知"}（${frontPage.left.degree ?: "未知"}）"
            setDrawable(requireView().findViewById(R.id.leftAeyeVistion), frontPage.left.compare)
            requireView().findViewById<TextView>(R.id.rightAeyeVistion).text =
                "右眼：${frontPage.right.vision ?: "未知"}（${frontPage.right.degree ?: "未知"}）"
            setDrawable(requireView().findViewById(R.id.rightAeyeVistion), frontPage.right.compare)

            // The reminder appears from seven unchecked days on: uncheck_day 7 shows
            // "你有7天没有检查视力啦", while 6 hides both the banner and its companion view.
            if (frontPage.uncheck_day >= 7) {
                requireView().findViewById<ConstraintLayout>(R.id.remindCns).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.remindView).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.toast).text =
                    "你有${frontPage.uncheck_day}天没有检查视力啦"
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.remindCns).visibility = View.GONE
                requireView().findViewById<View>(R.id.remindView).visibility = View.GONE
            }

            // Set inside the observer so the help screen always receives the latest frontPage. The
            // `as Serializable` cast throws ClassCastException if that type does not implement
            // Serializable.
            requireView().findViewById<ImageView>(R.id.homeHelp).setOnClickListener {
                val intent = Intent(context, VisionHelpActivity::class.java)
                intent.putExtra("frontPage", frontPage as Serializable)
                intent.putExtra("patient id", viewModel.patientId)
                startActivity(intent)
            }
        })

        // A null emission changes nothing. An empty list hides the trend block. Otherwise the
        // chart is filled from the ViewModel's leftScore or rightScore, chosen by isLeftEyeShown,
        // not from the emitted list itself.
        viewModel.history.observe(viewLifecycleOwner, Observer { history ->
            if (history != null) {
                if (history.isEmpty()) {
                    requireView().findViewById<ConstraintLayout>(R.id.trendCons).visibility = View.GONE
                    requireView().findViewById<View>(R.id.trendView).visibility = View.GONE
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.trendCons).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.trendView).visibility = View.VISIBLE
                    if (isLeftEyeShown) {
                        requireView().findViewById<AeyeTrendView>(R.id.scoreTrend).data = viewModel.leftScore
                    } else {
                        requireView().findViewById<AeyeTrendView>(R.id.scoreTrend).data = viewModel.rightScore
                    }
                }
            }
        })

        viewModel.updateValue.observe(viewLifecycleOwner, Observer<RespUpdateAeye.Result> {
            // A null result and a result with a missing or empty download_link are both ignored,
            // so no update prompt is built without a URL.
            if(it == null) return@Observer
            if (it.download_link.isNullOrEmpty()) {
                Timber.d("地址为空 不理")
                return@Observer
            }
            forceUpgrade = it.force_upgrade

            UpdateHelper.VersionInfo(requireActivity())
                .setUrl(it.download_link ?: "")
                .setUpdateCode(it.force_upgrade)
                .setContent(
                    (it.change_log ?: "小易也不知道更新了撒")
                        .replace("\\n", "\n")
                )
                .build()
        })

        // When getLTPValue() returns 1, the profile header and help icon open LoginActivity and
        // the dial is reset to 0 with the usual test link. onResume also skips loadData in this
        // case. A later frontPage emission or setProfileWindow call would overwrite these
        // listeners.
        if(getLTPValue() == 1)
        {
            requireView().findViewById<View>(R.id.include2).setOnClickListener {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
            requireView().findViewById<ImageView>(R.id.homeHelp).setOnClickListener {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
            requireView().findViewById<FractionalTurntableView>(R.id.view4).setMinuteValue(0)
            requireView().findViewById<FractionalTurntableView>(R.id.view4).setOnTextClickListener {
                fragmentManager?.beginTransaction()
                    ?.replace(R.id.navHost,
                        VTStep1HomeFragment()
                    )?.addToBackStack(null)?.commit()
            }
        }
    }

    /**
     * Only the camera request code is handled. Navigation happens only when the first result is
     * PERMISSION_GRANTED. An empty result array, which can come from a cancelled request, does
     * nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            RequestCode_Grant_Camera_Permission -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fragmentManager?.beginTransaction()
                        ?.replace(R.id.navHost, ScanStudentCodeHomeFragment())?.addToBackStack(null)?.commit()
                }
            }
        }
    }

    /**
     * Runs on every resume, including returns from the training, help and enrolment activities, so
     * the home data and update check are refreshed each time the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        if(getLTPValue() != 1){
            viewModel.loadData()
            viewModel.checkUpdateApp()
        }
    }

    /**
     * With a non-zero force_upgrade from the last update result, the version info is cleared
     * whenever the fragment stops. The same getLTPValue() check as in onResume decides whether
     * this runs.
     */
    override fun onStop() {
        super.onStop()
        if(getLTPValue() != 1){
            if (forceUpgrade != 0) UpdateHelper.VersionInfo(requireActivity()).clear()
        }
    }

    /**
     * Maps the compare value to a right-hand arrow: "down" and "up" pick their icons, and any
     * other value, null included, picks the neutral icon. Bounds come from the drawable's minimum
     * size because setCompoundDrawables does not measure it.
     */
    private fun setDrawable(v: TextView, trend: String?) {
        var draw = when (trend) {
            "down" ->  {
                resources.getDrawable(R.drawable.ic_icon_down)
            }
            "up" ->{
                resources.getDrawable(R.drawable.ic_icon_up)
            }
            else -> {
                resources.getDrawable(R.drawable.ic_t_black_24dp)
            }
        }
        draw.setBounds(0, 0, draw.minimumWidth, draw.minimumHeight)
        v.setCompoundDrawables(null, null, draw, null);
    }

    @SuppressLint("PrivateResource")
    private fun setProfileWindow(home: List<HomeWindowData>) {
        // Local to this call: true means the pop-up is closed and the next header tap opens it.
        // Each profiles emission calls this method again, which builds a new pop-up and flag and
        // replaces the header click listener.
        var _isOpenPopup = true
        val fileBtn = requireView().findViewById<View>(R.id.fileBtn)
        // doOnPreDraw runs the block once on fileBtn's next pre-draw pass and then removes itself.
        // The pop-up and its rows are therefore built only when that pass happens.
        fileBtn.doOnPreDraw {
            //生成动态 LinearLayout
            val container = LinearLayout(requireContext())
            container.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            container.orientation = LinearLayout.VERTICAL
            container.background = ContextCompat.getDrawable(
                requireContext(),
                R.color.transparent
            )

            //PopupWindow显示
            val mPopupWindow = PopupWindow(container)

            mPopupWindow.isOutsideTouchable = true
            mPopupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
            mPopupWindow.width = WindowManager.LayoutParams.WRAP_CONTENT

            home.forEach { row ->
                //生成动态 LinearLayout
                val item = LinearLayout(requireContext())
                item.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                (item.layoutParams as LinearLayout.LayoutParams).setMargins(0, 10, 0, 10)
                item.orientation = LinearLayout.HORIZONTAL
                item.gravity = Gravity.CENTER_VERTICAL
                item.background = ContextCompat.getDrawable(
                    requireContext(),
                    R.color.transparent
                )

                //设置item数据
                val img = CircleImageView(requireContext())
                // Avatars are 45 dp square, converted to whole pixels. Margins and padding
                // elsewhere in the row are raw pixels.
                img.layoutParams = LinearLayout.LayoutParams(
                    requireContext().dp(45f).roundToInt(), requireContext().dp(45f).roundToInt()
                )
                Glide.with(requireView())
                    .load(row.img)
                    .apply(
                        RequestOptions()
                            .placeholder(if(row.patient_id == 0L) R.drawable.ic_icon_tianjia else if (row.sex == ApiSex.FEMALE) R.mipmap.ic_avatar_female else R.mipmap.ic_avatar_male)
                    )
                    .into(img)
                item.addView(img)

                val textView = TextView(requireContext())
                textView.text = row.title
                textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.mq_white))
                textView.setPadding(20, 20, 20, 20)
                textView.gravity = Gravity.CENTER
                item.addView(textView)
                // 当前选中的档案序号
                var itemFileId by Preference(requireContext(), "file id", 0)
                // The stored selection fills the header avatar and title when the rows are built.
                // The home page is loaded only for a non-zero patient_id, so a matching add row
                // changes the header but sends no request.
                if (row.id == itemFileId) {
                    Glide.with(requireView())
                        .load(row.img)
                        .apply(
                            RequestOptions()
                                .placeholder(if(row.patient_id == 0L) R.drawable.ic_icon_tianjia else if (row.sex == ApiSex.FEMALE) R.mipmap.ic_avatar_female else R.mipmap.ic_avatar_male)
                        )
                        .into(requireView().findViewById<CircleImageView>(R.id.avatar))
                    requireView().findViewById<AppCompatTextView>(R.id.appCompatTextView).text =
                        row.title

                    if(row.patient_id != 0L) viewModel.loadHomePage(row.patient_id)
                }
                item.setOnClickListener {
                    // The row whose id equals home.lastIndex opens EnrollProfileActivity for a
                    // result with request code 0. Any other row becomes the stored selection,
                    // updates the header and loads that patient's home page.
                    if (row.id == home.lastIndex) {
                        startActivityForResult(
                            Intent(requireContext(), EnrollProfileActivity::class.java),
                            0 /* requestCode*/
                        )
                    } else {
                        itemFileId = row.id
                        Glide.with(requireView())
                            .load(row.img)
                            .apply(
                                RequestOptions()
                                    .placeholder(if(row.patient_id == 0L) R.drawable.ic_icon_tianjia else if (row.sex == ApiSex.FEMALE) R.mipmap.ic_avatar_female else R.mipmap.ic_avatar_male)
                            )
                            .into(requireView().findViewById<CircleImageView>(R.id.avatar))
                        requireView().findViewById<AppCompatTextView>(R.id.appCompatTextView).text =
                            row.title
                        viewModel.loadHomePage(row.patient_id)
                    }
                    // Resetting the flag before dismissing means the next header tap opens the
                    // pop-up again rather than trying to close an already closed one.
                    _isOpenPopup = true
                    mPopupWindow.dismiss()
                }
                container.addView(item)

            }

            // Header tap toggles the pop-up: opening shows the mask and anchors the list under the
            // avatar, shifted 5 dp along the x axis with START gravity; closing just dismisses it.
            requireView().findViewById<View>(R.id.include2).setOnClickListener {
                if (_isOpenPopup) {
                    _isOpenPopup = false
                    requireView().findViewById<View>(R.id.masked).visibility = View.VISIBLE
                    PopupWindowCompat.showAsDropDown(
                        mPopupWindow,
                        requireView().findViewById<CircleImageView>(R.id.avatar),
                        requireContext().dp(5f).roundToInt(),
                        0,
                        Gravity.START
                    )
                } else {
                    _isOpenPopup = true
                    mPopupWindow.dismiss()
                }
            }

            // Hides the mask on every dismissal, whether from a row click, a second header tap or
            // a touch outside the pop-up, which isOutsideTouchable allows.
            mPopupWindow.setOnDismissListener { requireView().findViewById<View>(R.id.masked).visibility = View.GONE }
        }
        // Asks for that pass: without one (nothing else changed on screen) the chosen profile's page never loads.
        fileBtn.requestLayout()
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the camera request.
         */
        private const val RequestCode_Grant_Camera_Permission = 0
    }
}
