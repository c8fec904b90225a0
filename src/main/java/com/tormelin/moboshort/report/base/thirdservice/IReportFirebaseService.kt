/*
 * The Firebase reporting contract, which adds nothing beyond the shared IReportThirdService calls.
 */
package com.tormelin.moboshort.report.base.thirdservice

interface IReportFirebaseService : IReportThirdService {
}
