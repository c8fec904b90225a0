/*
 * Single-method contract for handling a back press that returns a Boolean outcome.
 */
package com.tormelin.moboshort.core.base

interface IFragmentBackPressedListener {
    fun onBackPressed(): Boolean
}
