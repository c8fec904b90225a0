/*
 * Stand-in for Reword's RewordInterceptor (dev.b3nedikt.reword), which no reachable registry
 * serves: a ViewPump interceptor (the real viewpump package) that hands every inflated view and
 * its XML attributes to Reword, so its resource texts come from the wrapped (Restring) resources
 * and can be applied again later.
 */
package dev.b3nedikt.reword

import dev.b3nedikt.viewpump.InflateResult
import dev.b3nedikt.viewpump.Interceptor

object RewordInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): InflateResult {
        val result = chain.proceed(chain.request())
        val view = result.view
        val attrs = result.attrs
        if (view != null && attrs != null) {
            Reword.onInflated(view, attrs)
        }
        return result
    }
}
