/*
 * Declares a service interface that has no methods and so no endpoints.
 */
package com.tormelin.moboshort.repository.service

interface SeriesShelfApiService {


}
