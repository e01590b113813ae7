/*
 * Declares the marker annotation VTTaskState, retained at runtime so reflection can read it.
 */
package com.lorretec.api.model

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class VTTaskState
