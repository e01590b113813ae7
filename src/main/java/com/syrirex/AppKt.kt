/*
 * Request code shared by image-picking requests and their results.
 */
package com.syrirex

const val RQ_PICK_IMAGE = 0x01
