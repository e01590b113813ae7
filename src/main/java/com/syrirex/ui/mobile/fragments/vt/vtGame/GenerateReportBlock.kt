/*
 * Sends a report request built from the userInfo auth token, the profile id and both eyes' vision
 * values, and passes the result to getResp.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame

import com.syrirex.common.getResp
import com.lorretec.api.api.ReqGenerateReport

internal suspend fun VTStep6GameFragment.generateReportBlock() =
    getResp(api.generateProfileReport(ReqGenerateReport(
        viewStepsModel.userInfo.value!!.authToken,
        viewModel.profile.value!!.id,
        viewModel.leftEyeLevel.vision,
        viewModel.rightEyeLevel.vision
    )))
