package com.syrirex.ui.mobile.fragments.vt.vtSteps.steps

/**
 * The three codes are distinct values, so each request or result can be told apart.
 */
const val REQUST_CODE = 20001
const val RESULT_CODE = 20002
const val CREATE_REQUST_CODE = 20003
