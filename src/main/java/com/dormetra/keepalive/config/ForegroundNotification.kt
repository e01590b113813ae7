/*
 * Holds the title, description, icon resource and optional click listener for a foreground
 * notification. Setters return the same instance for chaining, except the listener setter, and
 * getters turn an unset title or description into an empty string.
 */
package com.dormetra.keepalive.config

import java.io.Serializable

/**
 * 前台服务通知配置
 */
class ForegroundNotification : Serializable {

    fun setTitle(title: String): ForegroundNotification {
        this.title = title
        return this
    }

    fun setDescription(description: String): ForegroundNotification {
        this.description = description
        return this
    }

    fun setIconRes(iconRes: Int): ForegroundNotification {
        this.iconRes = iconRes
        return this
    }

    /**
     * Returns Unit, so it cannot be chained like the other setters.
     */
    fun setNotificationClickListener(listener: ForegroundNotificationClickListener) {
        foregroundNotificationClickListener = listener
    }

    fun getTitle(): String {
        return this.title ?: ""
    }

    fun getIconRes(): Int {
        return iconRes
    }

    fun getForegroundNotificationClickListener(): ForegroundNotificationClickListener? =
        foregroundNotificationClickListener

    fun getDescription(): String {
        return this.description ?: ""
    }

    /**
     * Private, so instances come only from the public constructors, which delegate here.
     */
    private constructor()

    /**
     * 注意，发布后不要改变构造函数
     */
    constructor(
        title: String,
        description: String,
        iconRes: Int,
        foregroundNotificationClickListener: ForegroundNotificationClickListener
    ) : this() {
        this.title = title
        this.description = description
        this.iconRes = iconRes
        this.foregroundNotificationClickListener = foregroundNotificationClickListener
    }

    /**
     * Leaves the click listener null.
     */
    constructor(title: String, description: String, iconRes: Int) : this() {
        this.title = title
        this.description = description
        this.iconRes = iconRes
    }

    private var title: String? = null
    /**
     * Not transient, so Java serialization throws NotSerializableException when the listener set
     * here is not Serializable.
     */
    private var foregroundNotificationClickListener: ForegroundNotificationClickListener? = null
    private var description: String? = null
    private var iconRes = 0

}
