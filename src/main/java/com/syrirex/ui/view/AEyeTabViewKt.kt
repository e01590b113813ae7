package com.syrirex.ui.view
