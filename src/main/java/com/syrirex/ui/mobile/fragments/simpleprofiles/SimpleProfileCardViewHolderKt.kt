package com.syrirex.ui.mobile.fragments.simpleprofiles
