/*
 * Room database holding both chat tables, with one database file per user because userId is
 * appended to the file name.
 */
package com.tormelin.moboshort.ui.customerservice.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ChatMessageDb::class, ChatConfigDb::class],
    version = 1,
    exportSchema = true,
)
abstract class CustomServiceDb : RoomDatabase() {
    abstract fun getCustomServiceDao(): CustomServiceDao
    companion object {
        /**
         * Each call builds a new instance; since the builder sets no allowMainThreadQueries, Room
         * rejects DAO calls made on the main thread.
         */
        fun createDatabase(context: Context, userId: String): CustomServiceDb {
            return Room.databaseBuilder(
                context,
                CustomServiceDb::class.java,
                "cdc_custom_service_db$userId"
            ).build()
        }
    }
}
