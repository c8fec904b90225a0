/*
 * Declares an empty object that @Keep protects from code shrinking.
 */
package com.tormelin.moboshort.core.serviceprovider

import androidx.annotation.Keep

@Keep
object RouterConstants {

}
