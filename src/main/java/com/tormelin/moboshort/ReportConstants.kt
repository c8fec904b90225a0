/*
 * Declares ReportConstants as an empty singleton object with no members.
 */
package com.tormelin.moboshort

object ReportConstants
