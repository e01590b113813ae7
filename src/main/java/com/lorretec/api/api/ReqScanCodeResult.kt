package com.lorretec.api.api

/**
 * organization_id=机构id
 * id=医生或者患者id
 */

data class ReqScanCodeResult(
        var id: String?,
        var organization_id: String

)
