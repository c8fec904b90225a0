/*
 * Room table row caching one billing product's details, keyed by sku so a re-insert replaces it.
 */
package com.tormelin.component.pay.google.localdb

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class CdSkuDetails(
    @PrimaryKey val sku: String,
    val originalJson: String,
    val type: String,
    val price: String,
    val title: String,
    var description: String,
)
