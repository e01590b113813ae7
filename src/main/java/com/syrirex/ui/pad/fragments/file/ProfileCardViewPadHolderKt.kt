package com.syrirex.ui.pad.fragments.file
