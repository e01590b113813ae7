/*
 * Shows a failure screen after binding a glass code fails, reading the code, the message and the
 * error code from the argument Bundle that newInstance fills. The host creates the fragment with
 * newInstance and sets onReScanListener, and the re-scan button logs an event through amp() before
 * invoking that listener. The help text under the message depends on the error code: 6002 gets its
 * own text, and any other value, 6001 included, gets the fallback text.
 */
package com.syrirex.ui.mobile.fragments.problem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.IntDef
import androidx.fragment.app.Fragment

import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.ui.view.AEyeButton

class BindGlassProblemFragment : Fragment() {
    companion object {
        const val ERROR_CODE_INVALID_CODE = 6001
        const val ERROR_CODE_ALREADY_BINDED_TO_ANOTHER_USER = 6002

        const val IN_GLASS_CODE = "glass code"
        const val IN_ERROR_MSG = "error msg"
        const val IN_ERROR_CODE = "error code"

        /**
         * Lets lint flag calls to newInstance that pass an int other than these two constants;
         * nothing checks the value at runtime.
         */
        @IntDef(ERROR_CODE_INVALID_CODE, ERROR_CODE_ALREADY_BINDED_TO_ANOTHER_USER)
        @Retention(AnnotationRetention.RUNTIME)
        annotation class ErrorCode

        /**
         * The values go into arguments rather than fields because fragment arguments are restored
         * when the system recreates the fragment, so onViewCreated can read them again.
         */
        fun newInstance(
            glassCode: String,
            errorMsg: String,
            @ErrorCode errorCode: Int
        ): BindGlassProblemFragment {
            val fragment = BindGlassProblemFragment()
            val args = Bundle()
            args.putString(IN_GLASS_CODE, glassCode)
            args.putString(IN_ERROR_MSG, errorMsg)
            args.putInt(IN_ERROR_CODE, errorCode)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Not kept in arguments, so after recreation this is null until the host sets it again, and a
     * click then only logs the event.
     */
    var onReScanListener: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_bind_glass_problem, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AEyeButton>(R.id.rescanBtn)
            .setOnClickListener {
                amp().logEvent("click re-scan")
                onReScanListener?.invoke()
            }
        requireView().findViewById<TextView>(R.id.glassCode)
            .text = arguments!!.getString(IN_GLASS_CODE)
        requireView().findViewById<TextView>(R.id.errorMsg)
            .text = arguments!!.getString(IN_ERROR_MSG)
        val errorCode = arguments!!.getInt(IN_ERROR_CODE)
        // For example, errorCode 6002 selects the first text; 6001, or 0 when the key is absent,
        // falls through to else.
        requireView().findViewById<TextView>(R.id.helpInfo).text = when (errorCode) {
            ERROR_CODE_ALREADY_BINDED_TO_ANOTHER_USER -> "请搜索 VisionDeskDemo 关注公众号\n联系客服解决问题哦！"
            else -> "详情请致电客服：400-000-0000"
        }
    }
}
