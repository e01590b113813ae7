package com.syrirex.repo

import com.lorretec.api.model.ApiSex

/** One entry of the home tab's profile switcher. */
data class HomeWindowData(val id: Int, val title: String, val img: String?, val sex: ApiSex, val patient_id: Long)
