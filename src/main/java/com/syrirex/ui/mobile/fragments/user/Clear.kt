/*
 * Gives the name Clear to a no-argument function returning Unit.
 */
package com.syrirex.ui.mobile.fragments.user

typealias Clear = () -> Unit
