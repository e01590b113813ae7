/*
 * Drives the tablet start screen that picks how a session begins: the familyCard path, the
 * Bluetooth-remote agencyCard path, file viewing and settings. On view creation it asks for
 * location permissions, shows the stored screening distance and lets the user switch it through a
 * dropdown popup, then tags crash reports with the user id. Once the activity exists it wires the
 * card clicks, opens Bluetooth and registers a status callback that swaps the loading dialog and
 * launches the game screen on a confirmed connection. bindBleDialog builds a full-screen scan
 * popup whose list, spinner and empty state follow the helper's search callbacks, and every launch
 * path ends in startGames.
 */
package com.syrirex.ui.pad.fragments.operating

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnPreDraw
import androidx.core.view.isVisible
import androidx.core.widget.PopupWindowCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrirex.R
import com.syrirex.common.BluetoothMode
import com.syrirex.common.MTMode
import com.syrirex.common.Preference
import com.syrirex.common.amp
import com.syrirex.common.bleLoading
import com.syrirex.common.getBleHelper
import com.syrirex.common.screeningDistance
import com.syrirex.common.isFastDoubleClick
import com.syrirex.common.setBusLogoCaChe
import com.syrirex.common.setFamilyOrMechanism
import com.syrirex.ui.mobile.activities.SettingsActivity
import com.syrirex.ui.mobile.activities.WebViewActivity
import com.syrirex.ui.mobile.fragments.bluetooth.BlueToothSearchListAdapter
import com.syrirex.ui.mobile.fragments.user.UserInfoViewModel
import com.syrirex.ui.pad.activitys.FileViewSelectionActivity
import com.syrirex.ui.pad.activitys.VTGamePadActivity
import com.android.tu.loadingdialog.LoadingDailog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.tencent.bugly.crashreport.CrashReport
import com.wang.avi.AVLoadingIndicatorView

import org.koin.androidx.viewmodel.ext.android.viewModel

import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

class SelectOperatingFragment : Fragment() {

    /**
     * Supplied by Koin; provides userId for crash reports and the userInfo stream that sets the
     * centre logo.
     */
    private val viewModel: UserInfoViewModel by viewModel()

    override fun onStart() {
        super.onStart()
        // Refreshed on every start, so the userInfo observer set up in onActivityCreated gets new
        // data each time the screen comes back.
        viewModel.refreshUserTabDataFromNetwork()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_pad_select_operating, container, false)
    }

    /**
     * Holds the one loading dialog; each AUTO_CONNECT or CONNECTING state dismisses the previous
     * dialog before creating a new one, so at most one is on screen.
     */
    var dialog: LoadingDailog? = null
    /**
     * Both location permissions are checked together and requested only when any of them is
     * missing.
     */
    private val perms =
        arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    /**
     * Starts at _5M and is overwritten by screeningDistance before the screen is used, then again
     * on every dismiss of the distance popup.
     */
    var mode: MTMode = MTMode._5M

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context: Context = requireContext()
        //判断是否有权限
        if (!EasyPermissions.hasPermissions(context, *perms)) {
            // Request code 1; the answer reaches EasyPermissions through
            // onRequestPermissionsResult below.
            EasyPermissions.requestPermissions(this, "蓝牙正常运行需要位置权限", 1, *perms)
        }

        requireView().findViewById<ConstraintLayout>(R.id.setting).setOnClickListener {
            amp().logEvent("click pad settings")
            startActivity(Intent(context, SettingsActivity::class.java))
        }
        // Resolves to the private member function below, which needs requireView(), so it must run
        // here and not in onCreateView.
        screeningDistance(this)
        setFamilyOrMechanism(1)
        CrashReport.setUserId(viewModel.userId)
    }

    /**
     * Runs after onViewCreated, so the distance label and mode are already set when these
     * listeners are attached.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<TextView>(R.id.lookFile).setOnClickListener {
            amp().logEvent("click look file")
            startActivity(Intent(requireContext(), FileViewSelectionActivity::class.java))
        }
        requireView().findViewById<CardView>(R.id.familyCard).setOnClickListener {
            amp().logEvent("click manual sliding")
            startGames(this)
        }

        // 蓝牙悬浮窗
        getBleHelper().openBle()
        // Must run after the view exists because it installs the agencyCard click listener on this
        // fragment's view.
        bindBleDialog(this)
        getBleHelper().setBleStatus {
            when (it) {
                //当前蓝牙处于连接状态
                BluetoothMode.CONNECT_SUCCESS -> {
                    // The status alone is not trusted; isConnected() is checked again before
                    // launching, so a success event without a live connection leaves the dialog
                    // up.
                    if (getBleHelper().isConnected()) {
                        Timber.e("已连接 $it")
                        dialog?.apply { if (isShowing) dismiss() }
                        startGames(this)
                    }
                }

                BluetoothMode.CONNECT_ERR -> {
                    Timber.e("连接失败，请重试 $it")
                    // The Snackbar is anchored to agencyCard, the card that starts the Bluetooth
                    // flow.
                    Snackbar.make(requireView().findViewById<CardView>(R.id.agencyCard), "连接失败，请重试", Snackbar.LENGTH_LONG).show()
                    dialog?.apply { if (isShowing) dismiss() }
                }

                BluetoothMode.AUTO_CONNECT -> {
                    dialog?.apply { if (isShowing) dismiss() }
                    // A fresh dialog is created for each state so the message matches it; the old
                    // one was dismissed just above.
                    dialog = bleLoading("正在自动连接...").create()
                    dialog?.apply { if (!isShowing) show() }
                    Timber.e("正在连接··· $it")
                }

                BluetoothMode.CONNECTING -> {
                    dialog?.apply { if (isShowing) dismiss() }
                    dialog = bleLoading("正在连接...").create()
                    dialog?.apply { if (!isShowing) show() }
                    Timber.e("正在连接··· $it")
                }

                else -> Timber.e("连接状态未知 $it")
            }
        }


        //设置中心场景logo
        viewModel.userInfo.observe(this) { userInfo ->
            userInfo?.apply {
                // The logo is cached first, then Glide shows the placeholder until the loaded
                // image replaces it; Glide.with(view) ties the request to that view.
                setBusLogoCaChe(this.busLogo)
                Glide.with(requireView().findViewById<AppCompatImageView>(R.id.busLogo)).load(this.busLogo)
                    .apply(RequestOptions().placeholder(R.mipmap.image_logo_shouye_nomal))
                    .into(requireView().findViewById<AppCompatImageView>(R.id.busLogo))
            }
        }
    }

    /**
     * 快捷蓝牙连接
     *
     * @param fragment
     */
    private fun bindBleDialog(fragment: Fragment) {
        // The adapter's bles list is emptied before every scan, which lets setSearchStop tell
        // whether anything was found.
        val searchAdapter = BlueToothSearchListAdapter()
        // True means the next agencyCard click opens the popup; it is set back to true only by the
        // close button, a device pick or a second card click.
        var isOpenPopup = true
        // 引用自定义的布局
        val view: View = LayoutInflater.from(
            fragment.context
        ).inflate(R.layout.pro_ble_bind, null)

        // Full-screen popup; isOutsideTouchable lets a touch outside its content close it.
        val tooltipPopup = PopupWindow(view)
        tooltipPopup.isOutsideTouchable = true
        tooltipPopup.height = ViewGroup.LayoutParams.MATCH_PARENT
        tooltipPopup.width = ViewGroup.LayoutParams.MATCH_PARENT

        val clNoData = view.findViewById<ConstraintLayout>(R.id.noData)
        clNoData.visibility = View.GONE

        // Stops the scan before dismissing so search callbacks do not keep updating a hidden
        // popup.
        view.findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
            getBleHelper().stopSearch()
            view.findViewById<AVLoadingIndicatorView>(R.id.avi).smoothToHide()
            isOpenPopup = true
            tooltipPopup.dismiss()
        }

        // Resets to the searching state: spinner shown, list and empty view hidden, old results
        // cleared, then a new scan.
        view.findViewById<TextView>(R.id.searchAgain).setOnClickListener {
            view.findViewById<AVLoadingIndicatorView>(R.id.avi).smoothToShow()
            view.findViewById<RecyclerView>(R.id.searchList).isVisible = false
            view.findViewById<ConstraintLayout>(R.id.noData).isVisible = false
            view.findViewById<ConstraintLayout>(R.id.search).isVisible = true
            searchAdapter.bles = emptyList()
            getBleHelper().searchBleDev()
        }
        // Opens the purchase page inside WebViewActivity by passing it as the "url" extra.
        view.findViewById<LinearLayoutCompat>(R.id.buyABluetoothRemote).setOnClickListener {
            amp().logEvent("click buy aeye glass")
            val intent = Intent(fragment.context, WebViewActivity::class.java).apply {
                putExtra("url", "https://shop.example/s/1000000000")
            }
            fragment.startActivity(intent)
        }


        view.findViewById<RecyclerView>(R.id.searchList).adapter = searchAdapter
        view.findViewById<RecyclerView>(R.id.searchList)
            .layoutManager = LinearLayoutManager(
            fragment.context
        )

        // Empty lists are ignored, so the spinner stays until a device appears or the search
        // stops; each non-empty list replaces the adapter contents and switches to the list view.
        getBleHelper().setSearchList {
            if (it.isNotEmpty()) {
                searchAdapter.bles = it
                view.findViewById<AVLoadingIndicatorView>(R.id.avi).smoothToHide()
                view.findViewById<ConstraintLayout>(R.id.noData).isVisible = false
                view.findViewById<ConstraintLayout>(R.id.search).isVisible = false
                view.findViewById<RecyclerView>(R.id.searchList).isVisible = true
                Timber.d("蓝牙搜索到设备：${it.last().name}")
            }

        }

        // Only when the scan ends with nothing found does the empty view replace the spinner area;
        // found results stay visible.
        getBleHelper().setSearchStop {
            if (searchAdapter.bles.isEmpty()) {
                view.findViewById<ConstraintLayout>(R.id.search).isVisible = false
                view.findViewById<RecyclerView>(R.id.searchList).isVisible = false
                view.findViewById<ConstraintLayout>(R.id.noData).isVisible = true
            }
        }

        // Picking a device starts the connection and closes the popup; progress then arrives
        // through the setBleStatus callback in onActivityCreated.
        searchAdapter
            .bindDevice = { device ->
                // 连接蓝牙
                getBleHelper().connectToBluetooth(device)
                isOpenPopup = true
                tooltipPopup.dismiss()
            }

        // Already connected goes straight to the game; otherwise each click alternates between
        // opening the popup with a new scan and closing it with the scan stopped.
        fragment.requireView().findViewById<CardView>(R.id.agencyCard).setOnClickListener {
            if (getBleHelper().isBluetoothConnect()) {
                startGames(fragment)
            } else {
                if (isOpenPopup) {
                    isOpenPopup = false
                    view.findViewById<AVLoadingIndicatorView>(R.id.avi).smoothToShow()
                    searchAdapter.bles = emptyList()
                    getBleHelper().searchBleDev()
                    view.findViewById<RecyclerView>(R.id.searchList).isVisible = false
                    view.findViewById<ConstraintLayout>(R.id.noData).isVisible = false
                    view.findViewById<ConstraintLayout>(R.id.search).isVisible = true
                    // 设置好参数之后再show
                    PopupWindowCompat.showAsDropDown(tooltipPopup, fragment.requireView(), 0, 0, Gravity.CENTER)
                } else {
                    isOpenPopup = true
                    getBleHelper().stopSearch()
                    tooltipPopup.dismiss()
                }
            }
        }
    }

    /**
     * Launches VTGamePadActivity with the current distance mode, scenes -1 and family 1.
     */
    private fun startGames(fragment: Fragment) {
        // Calls that isFastDoubleClick flags as too quick are dropped, so a tap and a connect
        // callback close together do not open two game screens.
        if (!fragment.isFastDoubleClick()) {
            try {
                val intent = Intent(fragment.context, VTGamePadActivity::class.java).apply {
                    // 当前游玩模式
                    putExtra("mt_mode", fragment.screeningDistance)
                    putExtra("scenes", -1)
                    putExtra("family", 1)
                }
                fragment.startActivityForResult(intent, 20025)
            } catch (e: Exception) {
                // Any exception while building or starting the intent only shows a message;
                // nothing is retried.
                Snackbar.make(fragment.requireView(), "测量信息异常", Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Forwarded so EasyPermissions can dispatch the grant or denial for request code 1.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * 获取当前筛查距离
     *
     * @param fragment
     */
    private fun screeningDistance(fragment: Fragment) {
        // Reads the stored distance, sets the label and mode, then prepares the switch popup on
        // the label.
        val context: Context = fragment.requireContext()
        // Local delegated property: reads return the stored value (default 0), and the assignments
        // in the popup clicks below write back through the same delegate.
        var screeningDistance by Preference(context, "screening distance", 0)
        // Only the value 1 means 2.5m; 0 or any other number falls back to 5.0m. Example: stored 1
        // gives label "筛查距离：2.5m" and mode _2_5M.
        mode = if (screeningDistance == 1) {
            fragment.requireView().findViewById<TextView>(R.id.distance).text = "筛查距离：2.5m"
            MTMode._2_5M

        } else {
            fragment.requireView().findViewById<TextView>(R.id.distance).text = "筛查距离：5.0m"
            MTMode._5M
        }
        // doOnPreDraw runs its action once, just before the label's next draw, so the popup and
        // its listeners are built a single time.
        fragment.requireView().findViewById<TextView>(R.id.distance).doOnPreDraw {
            var isOpenPopup = true
            // 引用自定义的布局
            val view: View = LayoutInflater.from(
                fragment.context
            ).inflate(R.layout.pro_distance_switch, null)
            val tooltipPopup = PopupWindow(view)
            tooltipPopup.isOutsideTouchable = true
            tooltipPopup.height = ViewGroup.LayoutParams.WRAP_CONTENT
            tooltipPopup.width = ViewGroup.LayoutParams.WRAP_CONTENT

            // The click only stores the choice and dismisses; the label and mode are updated by
            // the dismiss listener.
            view.findViewById<TextView>(R.id._5_0m).setOnClickListener {
                isOpenPopup = true
                screeningDistance = 0
                tooltipPopup.dismiss()
            }
            view.findViewById<TextView>(R.id._2_5m).setOnClickListener {
                isOpenPopup = true
                screeningDistance = 1
                tooltipPopup.dismiss()
            }

            // Runs on every dismiss, including an outside touch; then the stored value is
            // unchanged and the label shrunk at open time gets its full text back.
            tooltipPopup.setOnDismissListener {
                mode = if (screeningDistance == 1) {
                    fragment.requireView().findViewById<TextView>(R.id.distance).text = "筛查距离：2.5m"
                    MTMode._2_5M

                } else {
                    fragment.requireView().findViewById<TextView>(R.id.distance).text = "筛查距离：5.0m"
                    MTMode._5M
                }
            }

            // The same label both opens and closes the popup, flipping isOpenPopup each time.
            fragment.requireView().findViewById<TextView>(R.id.distance).setOnClickListener {
                if (isOpenPopup) {
                    isOpenPopup = false
                    // While the popup is open the label shows only its prefix; the dismiss
                    // listener restores the value.
                    fragment.requireView().findViewById<TextView>(R.id.distance).text = "筛查距离"
                    // 设置好参数之后再show
                    PopupWindowCompat.showAsDropDown(tooltipPopup, fragment.requireView().findViewById<TextView>(R.id.distance), 0, 0, Gravity.BOTTOM)
                } else {
                    isOpenPopup = true
                    tooltipPopup.dismiss()
                }

            }


        }
    }


}
