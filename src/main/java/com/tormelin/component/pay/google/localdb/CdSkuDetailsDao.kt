/*
 * Room access to cached product details: reads filter by the stored type string or by sku, and
 * writes replace any row with the same sku.
 */
package com.tormelin.component.pay.google.localdb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import com.android.billingclient.api.SkuDetails

@Dao
interface CdSkuDetailsDao {
    @Query("SELECT * FROM CdSkuDetails WHERE type = 'inapp'")
    fun getInappSkuDetails(): List<CdSkuDetails>

    @Query("SELECT * FROM CdSkuDetails WHERE type = 'subs'")
    fun getSubscriptionSkuDetails(): List<CdSkuDetails>

    /**
     * Returns null when no row has that sku.
     */
    @Query("SELECT * FROM CdSkuDetails WHERE sku = :sku")
    fun getById(sku: String): CdSkuDetails?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(skuDetails: CdSkuDetails)

    /**
     * Copies the billing object's fields one-to-one into a row, stores it through the replacing
     * insert and returns the same SkuDetails it was given.
     */
    @Transaction
    fun insert(skuDetails: SkuDetails): SkuDetails {
        insert(
            CdSkuDetails(
                skuDetails.sku, skuDetails.originalJson, skuDetails.type,
                skuDetails.price, skuDetails.title, skuDetails.description
            )
        )
        return skuDetails
    }

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(skuDetails: CdSkuDetails)
}
