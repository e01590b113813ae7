package com.dormetra.keepalive.config

/**
 * 服务保活时会走的方法
 */
interface KeepLiveService {
    /**
     * 当服务结束时会回调此方法
     */
    fun onStop()

    /**
     * 服务正常运行时会回调此方法
     */
    fun onWorking()
}
