/*
 * Declares an empty singleton object with no members.
 */
package com.tormelin.moboshort

object AppConstants {

}
