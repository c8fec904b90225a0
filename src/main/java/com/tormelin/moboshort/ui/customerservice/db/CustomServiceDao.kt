/*
 * Room access to customer_message: inserts return the new row ids, updates match rows on
 * localMsgId, and the query pages through one thread newest first.
 */
package com.tormelin.moboshort.ui.customerservice.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface CustomServiceDao {
    @Insert
    fun insertMessages(vararg dbMsg: ChatMessageDb): LongArray

    @Update
    fun updateMessage(entry: ChatMessageDb)

    @Insert
    fun insertMessage(dbMsg: ChatMessageDb) :Long

    /**
     * pageStart is a row offset, not a page number: pageStart 20 with pageSize 20 returns the 21st
     * to 40th newest messages.
     */
    @Query("select * from customer_message where threadId=:threadId order by time desc limit :pageStart,:pageSize ")
    fun queryMessages(threadId: String, pageStart: Int, pageSize: Int): List<ChatMessageDb>

}
