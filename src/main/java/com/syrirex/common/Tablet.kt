package com.syrirex.common

import android.content.res.Resources

fun isTablet(): Boolean = isTablet

fun Resources.isTablet(): Boolean = isTablet(this)
