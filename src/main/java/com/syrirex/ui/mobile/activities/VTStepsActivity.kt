/*
 * Hosts the vision-test steps as fragments in R.id.navHost, picking the first step from LTPValue
 * and then, when LTPValue is neither 1 nor 2, moving on by the number of profiles the view model
 * reports. The view model also drives an error dialog and a refresh that empties the back stack
 * and returns to profile choice. Both the toolbar home button and the system back key check
 * onBackVale against LTPValue; on a match they show a dialog that either starts LoginActivity with
 * both eye visions or leaves. That request's result writes the returned visions into the view
 * model and recreates the activity.
 */
package com.syrirex.ui.mobile.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import anet.channel.util.Utils
import com.syrirex.R
import com.syrirex.common.LTPValue
import com.syrirex.common.amp
import com.syrirex.common.observeOnce
import com.syrirex.repo.data.model.AEyeLevel
import com.syrirex.ui.mobile.fragments.vt.vtSteps.VTStepsViewModel
import com.syrirex.ui.mobile.fragments.vt.vtSteps.steps.VTStep1HomeFragment
import com.syrirex.ui.mobile.fragments.vt.vtSteps.steps.VTStep2CreateNewProfileFragment
import com.syrirex.ui.mobile.fragments.vt.vtSteps.steps.VTStep3ChooseProfileFragment
import com.syrirex.ui.mobile.fragments.vt.vtSteps.steps.VTStep4TipsFragment
import com.syrirex.ui.view.AEyeButton
import com.umeng.message.PushAgent
import org.koin.androidx.viewmodel.ext.android.viewModel

class VTStepsActivity : AppCompatActivity() {
    private val viewModel: VTStepsViewModel by viewModel()
    /**
     * Starts at 1 and drops by LTPValue when the save dialog opens. With LTPValue 1 the first
     * press matches and leaves 0, so later presses leave directly; with 0 or 2 the values never
     * match.
     */
    var onBackVale = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the screen stays awake while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vision_test)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        PushAgent.getInstance(Utils.context).onAppStart()
        // LTPValue 1 starts at tips, 2 at profile choice, and 0 or any other value at the home
        // step.
        val fragment = when (LTPValue) {
            0 -> {
                VTStep1HomeFragment()
            }
            1 ->{
                VTStep4TipsFragment()
            }
            2 ->{
                VTStep3ChooseProfileFragment()
            }
            else -> {
                VTStep1HomeFragment()
            }
        }

        // No back-stack entry is added, so this fragment is the base that later steps return to.
        supportFragmentManager?.beginTransaction()?.apply {
            replace(R.id.navHost, fragment)
            commit()
        }
        // Each non-null message is shown in a dialog whose OK button only dismisses it.
        viewModel.useProfileError.observe(this, Observer { error ->
            error?.let {
                AlertDialog.Builder(this)
                    .setMessage(error)
                    .setPositiveButton(android.R.string.ok,
                        { dialog, _ ->
                            dialog.dismiss()
                        })
                    .show()
            }
        })
        viewModel.isRefresh.observe(this, Observer { result ->
            result?.let {
                if (it) {
                    supportFragmentManager?.let {
                        // popBackStack is queued, not run at once, so this enqueues one pop per
                        // entry counted now. The stack is empty before profile choice replaces the
                        // content without a back-stack entry.
                        for (i in 0 until it.backStackEntryCount) {
                            it.popBackStack()
                        }
                        it.beginTransaction().apply {
                            replace(R.id.navHost, VTStep3ChooseProfileFragment())
                            commit()
                        }
                    }
                }
            }
        })

        // Skipped when LTPValue is 1 or 2, since those values already opened their target step,
        // and when the list is null. For example, three profiles lead to profile choice and one
        // profile to tips.
        viewModel.profiles.observeOnce(this, Observer { profiles ->
            if (profiles!=null&&LTPValue!=1&&LTPValue!=2){
                when (profiles.size) {
                    // With no profiles the user goes to profile creation, kept on the back stack
                    // so back returns to the starting step.
                    0 -> {

                        supportFragmentManager?.beginTransaction()?.apply {
                            replace(R.id.navHost, VTStep2CreateNewProfileFragment())
                            addToBackStack(null)
                            commit()
                        }
                    }
                    1 -> {

                        // useProfile decides whether tips open; on false no fragment is added and
                        // the starting step stays.
                        if (viewModel.useProfile(profiles.first())) {
                            supportFragmentManager?.beginTransaction()?.apply {
                                replace(R.id.navHost, VTStep4TipsFragment())
                                addToBackStack(null)
                                commit()
                            }
                        }
                    }
                    else -> {
                        supportFragmentManager?.beginTransaction()?.apply {
                            replace(R.id.navHost, VTStep3ChooseProfileFragment())
                            addToBackStack(null)
                            commit()
                        }
                    }
                }
            }

        })
    }

    /**
     * The home button returns false when it shows the save dialog and true after an ordinary back.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item == null) return false
        return when (item.itemId) {
            android.R.id.home -> {
                // The first back press offers saving the result; later ones leave normally
                if (onBackVale==LTPValue){
                    onBackVale-=LTPValue
                    val view = View.inflate(this, R.layout.dialog_patient_info, null)
                    val dialog = AlertDialog.Builder(this)
                        .setView(view)
                        .setCancelable(false)
                        .create()
                    view.findViewById<AppCompatTextView>(R.id.vPatientName).text = "保存至我的档案"
                    view.findViewById<AppCompatTextView>(R.id.vMessage).text = SpannableString("记录视力变化，下次测量更方便哦")
                    val vOk = view.findViewById<AEyeButton>(R.id.vOk)
                    vOk.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            amp().logEvent("click save file")
                            // Sends both visions to LoginActivity as request 20001, which
                            // onActivityResult handles.
                            startActivityForResult(Intent(this@VTStepsActivity,LoginActivity::class.java).putExtra("left_vision", viewModel.leftEyeVision).putExtra("right_vision", viewModel.rightEyeVision), 20001)
                            dialog.dismiss()
                        }

                    })
                    val vCancel = view.findViewById<AEyeButton>(R.id.vCancel)
                    vCancel.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // onBackVale no longer equals LTPValue here, so this activity's own
                            // onBackPressed goes straight to the base back handling.
                            onBackPressed()
                            dialog.dismiss()
                        }
                    })
                    dialog.show()
                    false

                }else{
                    onBackPressed()
                    true

                }

            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    /**
     * Shows the same dialog as the home button, but its cancel calls the base handler directly
     * instead of this override.
     */
    override fun onBackPressed() {
        if (onBackVale==LTPValue){
            onBackVale-=LTPValue
            val view = View.inflate(this, R.layout.dialog_patient_info, null)
            val dialog = AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .create()
            view.findViewById<AppCompatTextView>(R.id.vPatientName).text = "保存至我的档案"
            view.findViewById<AppCompatTextView>(R.id.vMessage).text = SpannableString("记录视力变化，下次测量更方便哦")
            val vOk = view.findViewById<AEyeButton>(R.id.vOk)
            vOk.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    amp().logEvent("click save file")
                    startActivityForResult(Intent(this@VTStepsActivity,LoginActivity::class.java).putExtra("left_vision", viewModel.leftEyeVision).putExtra("right_vision", viewModel.rightEyeVision), 20001)
                    dialog.dismiss()
                }

            })
            val vCancel = view.findViewById<AEyeButton>(R.id.vCancel)
            vCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    super@VTStepsActivity.onBackPressed()
                    dialog.dismiss()
                }
            })
            dialog.show()

        }else{
            // Pops the last step from the back stack, or finishes the activity when the stack is
            // empty.
            super.onBackPressed()

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 20001 comes back as it is from this activity's own request and in a fragment's encoding from step 7's
        if ((requestCode and 0xffff) == 20001 && resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra falls back to the vision of AEyeLevel.Level1.
            viewModel.leftEyeVision =
                data.getFloatExtra("left_vision", AEyeLevel.Level1.vision)
            viewModel.rightEyeVision =
                data.getFloatExtra("right_vision", AEyeLevel.Level1.vision)
            // A new instance runs onCreate again, with onBackVale back at 1 and the start step
            // chosen afresh. The view model is retained as across a configuration change, so the
            // stored visions carry over.
            recreate()
        }
    }

}
