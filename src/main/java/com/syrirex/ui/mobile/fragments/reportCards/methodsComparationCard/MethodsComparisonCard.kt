/*
 * An empty fragment with no layout, state or behaviour of its own.
 */
package com.syrirex.ui.mobile.fragments.reportCards.methodsComparationCard

import androidx.fragment.app.Fragment

class MethodsComparisonCard : Fragment() {
}
