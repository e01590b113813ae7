/*
 * Enumerates three sex values and turns each into a label from Android string resources.
 */
package com.lorretec.api.model

import android.content.Context

import com.lorretec.api.R

enum class ApiSex {
    UNKNOWN,
    MALE,
    FEMALE;


    /**
     * This overload takes a Context because each label is read from R.string through that
     * Context's resources.
     */
    fun toString(context: Context): String {
        return when(this){
            UNKNOWN -> context.getString(R.string.sex_unknown)
            MALE -> context.getString(R.string.sex_male)
            FEMALE -> context.getString(R.string.sex_female)
        }
    }
}
