package com.syrirex.ui.mobile.fragments.problem
