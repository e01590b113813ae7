package com.syrirex.common

/** Login mode of this process: 0 normal, 1 trial ("learn through practice") without an account, 2 logged in from trial mode. */
var LTPValue: Int = 0

/** The organisation logo of the logged-in user. */
var busLogoCaChe: String? = null

/** Whether this device is a tablet; set by [isTablet] (resources) at start. */
var isTablet: Boolean = false
