/*
 * Declares a class with no fields, methods or state of its own.
 */
package com.tormelin.moboshort.repository

class SeriesShelfRepository {
}
