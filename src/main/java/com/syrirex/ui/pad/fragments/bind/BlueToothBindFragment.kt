package com.syrirex.ui.pad.fragments.bind

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.common.BluetoothMode
import com.syrirex.common.Preference
import com.syrirex.common.amp
import com.syrirex.common.bindBleDialog
import com.syrirex.common.getBleHelper
import com.syrirex.common.goPadHomeActivity
import com.syrirex.common.setFamilyOrMechanism
import com.syrirex.common.testStart
import com.google.android.material.snackbar.Snackbar

/**
 * Second binding step: the tablet is bound to an organisation, now the Bluetooth remote is
 * connected. A connected remote (or "skip") moves on to the pad home screen.
 * [type] tells where the screen was opened from (1: the binding flow).
 */
class BlueToothBindFragment(val type: Int) : Fragment(R.layout.fragment_pad_bluetooth_bind) {

    constructor() : this(1)

    private var firstPressedTime: Long = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The tablet now runs in agency (screening) mode: the start router opens binding next time.
        setFamilyOrMechanism(2)
        val deviceCode by Preference(context, "deice binding code key", "")
        requireView().findViewById<TextView>(R.id.deviceCode).text =
            "编号：${if (deviceCode.isEmpty()) "未知" else deviceCode}"
        requireView().findViewById<AppCompatImageView>(R.id.visionTest).setOnClickListener {
            amp().logEvent("click start demo mode")
            if (System.currentTimeMillis() - firstPressedTime < 500) {
                testStart()
            } else {
                firstPressedTime = System.currentTimeMillis()
            }
        }
        bindBleDialog(requireView().findViewById(R.id.connectRemote))
        requireView().findViewById<TextView>(R.id.skipBind).setOnClickListener {
            amp().logEvent("click skip remote binding")
            goPadHomeActivity()
        }
        getBleHelper().setBleStatus {
            when (it) {
                BluetoothMode.CONNECT_SUCCESS -> {
                    if (isAdded && getBleHelper().isConnected()) goPadHomeActivity()
                }
                BluetoothMode.CONNECTING ->
                    view.findViewById<TextView>(R.id.bindStatus).text = "正在连接···"
                else ->
                    view.findViewById<TextView>(R.id.bindStatus).text = "连接失败，请重试"
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 20027 && resultCode == Activity.RESULT_OK && data != null) {
            Snackbar.make(requireView(), "演示模式，暂不支持上传数据", Snackbar.LENGTH_SHORT).show()
        }
    }
}
