/*
 * Meizu push receiver subclass that adds no behavior of its own.
 */
package com.syrirex

import org.android.agoo.mezu.MeizuPushReceiver

class MeizuTestReceiver : MeizuPushReceiver()
