/*
 * Two sex options, each turned into a label from string resources by a toString overload that
 * takes a Context.
 */
package com.syrirex.repo.data.model

import android.content.Context
import com.syrirex.R

enum class UISex {
    MALE,
    FEMALE;

    fun toString(context: Context) =
            when (this) {
                MALE -> context.getString(R.string.sex_male)
                FEMALE -> context.getString(R.string.sex_female)
            }
}
