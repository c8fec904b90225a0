/*
 * Abstract fragment base over BaseFragment that adds no members of its own.
 */
package com.tormelin.moboshort.core.base

import com.tormelin.component.architecture.BaseFragment

abstract class BaseBizFragment : BaseFragment() {

}
