/*
 * Holds only a nested listener interface with one no-argument callback, onReloadData.
 */
package com.belrezo.spotishare.features.common

class ErrorView {
    interface ErrorListener {
        fun onReloadData()
    }
}
