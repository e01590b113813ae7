/*
 * Ties each reward task kind to the numeric task id stored in id.
 */
package com.lorretec.api.model

enum class RespTaskType(val id: Long) {
    VT_REWARD(10L),                 // 完成视力检测
    PARTICIPATE_REWARD(6L),         // 报名成功
    SHARE_REWARD(7L),               // 分享成功
    BIND_DEVICE_REWARD(14L)         // 绑定硬件设备
}
