/*
 * Integer codes for a VT task state: 0 means undone, 1 means done.
 */
package com.lorretec.api.model

const val VT_TASK_STATE_UNDONE: Int = 0
const val VT_TASK_STATE_DONE: Int = 1
