package com.syrirex.common

import android.app.Activity
import androidx.fragment.app.Fragment

// The accessor forms in which callers use the top-level values.

fun getLTPValue() = LTPValue

fun setLTPValue(value: Int) {
    LTPValue = value
}

fun setBusLogoCaChe(logo: String?) {
    busLogoCaChe = logo
}

fun getBleHelper() = bleHelper

fun getScenesCodeVue(fragment: Fragment) = fragment.scenesCodeVue

fun getScenesCodeVue(activity: Activity) = activity.scenesCodeVue

fun getScreeningDistance(fragment: Fragment) = fragment.screeningDistance

fun getDevBindValue(fragment: Fragment) = fragment.devBindValue

fun getFamilyOrMechanism(fragment: Fragment) = fragment.familyOrMechanism

fun getMReId() = mReId

fun setMReId(id: String) {
    mReId = id
}

fun setMPadStart(start: Boolean) {
    mPadStart = start
}
