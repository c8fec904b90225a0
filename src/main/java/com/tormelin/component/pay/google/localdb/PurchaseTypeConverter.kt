/*
 * Stores a billing Purchase in one Room column as its original JSON and signature joined by '|',
 * and rebuilds it by splitting there.
 */
package com.tormelin.component.pay.google.localdb

import androidx.room.TypeConverter
import com.android.billingclient.api.Purchase

class PurchaseTypeConverter {
    @TypeConverter
    fun toPurchase(data: String): Purchase {
        val split = data.split('|')
        return Purchase(split[0], split[1])
    }

    @TypeConverter
    fun toString(purchase: Purchase): String {
        return purchase.originalJson + "|" + purchase.signature
    }
}
