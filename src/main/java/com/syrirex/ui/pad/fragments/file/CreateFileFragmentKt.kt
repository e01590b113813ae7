/*
 * Request codes for the photo-taking and image-clipping results, kept as mutable top-level vars.
 */
package com.syrirex.ui.pad.fragments.file

var REQUEST_TAKE_PHOTO = 2029

var REQUEST_CLIP_IMAGE = 2028
