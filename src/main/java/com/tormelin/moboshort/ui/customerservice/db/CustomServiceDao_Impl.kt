/*
 * Stores and reads chat messages of the customer_message table through a Room database connection.
 * The constructor builds one insert adapter and one update adapter, and each binds all twelve
 * columns of ChatMessageDb in one fixed order. insertMessage, insertMessages and updateMessage run
 * inside a write transaction. queryMessages reads one page of a thread, newest first, and turns
 * each row back into a ChatMessageDb. Each call blocks the calling thread until the database
 * returns.
 */
package com.tormelin.moboshort.ui.customerservice.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * The DAO of CustomServiceDb_Impl, in the form Room 2.7's KSP processor writes for
 * CustomServiceDao (the processor is not part of this build).
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
class CustomServiceDao_Impl(
  __db: RoomDatabase,
) : CustomServiceDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfChatMessageDb: EntityInsertAdapter<ChatMessageDb>

  private val __updateAdapterOfChatMessageDb: EntityDeleteOrUpdateAdapter<ChatMessageDb>
  init {
    this.__db = __db
    // Binding 0 as localMsgId becomes NULL through nullif, so a message not yet stored is written
    // without an id of 0. insertAndReturnId then hands back the row id of the new row. OR ABORT
    // means a constraint conflict fails the statement and throws instead of replacing the row.
    this.__insertAdapterOfChatMessageDb = object : EntityInsertAdapter<ChatMessageDb>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `customer_message` (`localMsgId`,`chatTypeNum`,`content`,`bigPicUrl`,`thumbnail`,`localPicUrl`,`headUrl`,`time`,`sendStateValue`,`sendUid`,`threadId`,`showChatTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // The bind indexes follow the column list of the INSERT one to one. Reordering either one
      // writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ChatMessageDb) {
        statement.bindLong(1, entity.localMsgId)
        statement.bindLong(2, entity.chatTypeNum.toLong())
        statement.bindText(3, entity.content)
        statement.bindText(4, entity.bigPicUrl)
        statement.bindText(5, entity.thumbnail)
        statement.bindText(6, entity.localPicUrl)
        statement.bindText(7, entity.headUrl)
        statement.bindLong(8, entity.time)
        statement.bindLong(9, entity.sendStateValue.toLong())
        statement.bindLong(10, entity.sendUid)
        statement.bindText(11, entity.threadId)
        // showChatTime is stored as 1 or 0, and queryMessages reads any value other than 0 as
        // true.
        val _tmp: Int = if (entity.showChatTime) 1 else 0
        statement.bindLong(12, _tmp.toLong())
      }
    }
    // The whole row is rewritten by its localMsgId. A message whose id matches no row changes
    // nothing and raises no error.
    this.__updateAdapterOfChatMessageDb = object : EntityDeleteOrUpdateAdapter<ChatMessageDb>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `customer_message` SET `localMsgId` = ?,`chatTypeNum` = ?,`content` = ?,`bigPicUrl` = ?,`thumbnail` = ?,`localPicUrl` = ?,`headUrl` = ?,`time` = ?,`sendStateValue` = ?,`sendUid` = ?,`threadId` = ?,`showChatTime` = ? WHERE `localMsgId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ChatMessageDb) {
        statement.bindLong(1, entity.localMsgId)
        statement.bindLong(2, entity.chatTypeNum.toLong())
        statement.bindText(3, entity.content)
        statement.bindText(4, entity.bigPicUrl)
        statement.bindText(5, entity.thumbnail)
        statement.bindText(6, entity.localPicUrl)
        statement.bindText(7, entity.headUrl)
        statement.bindLong(8, entity.time)
        statement.bindLong(9, entity.sendStateValue.toLong())
        statement.bindLong(10, entity.sendUid)
        statement.bindText(11, entity.threadId)
        val _tmp: Int = if (entity.showChatTime) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        // localMsgId is bound twice: index 1 writes it back unchanged, and index 13 selects the
        // row in the WHERE clause.
        statement.bindLong(13, entity.localMsgId)
      }
    }
  }

  /**
   * The arguments are false for read-only and true for in-transaction, so a batch insert either
   * stores every row or fails as a whole.
   */
  public override fun insertMessages(vararg dbMsg: ChatMessageDb): LongArray = performBlocking(__db, false, true) { _connection ->
    val _result: LongArray = __insertAdapterOfChatMessageDb.insertAndReturnIdsArray(_connection, dbMsg)
    _result
  }

  public override fun insertMessage(dbMsg: ChatMessageDb): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfChatMessageDb.insertAndReturnId(_connection, dbMsg)
    _result
  }

  public override fun updateMessage(entry: ChatMessageDb): Unit = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfChatMessageDb.handle(_connection, entry)
  }

  public override fun queryMessages(
    threadId: String,
    pageStart: Int,
    pageSize: Int,
  ): List<ChatMessageDb> {
    // In SQLite, LIMIT a,b skips a rows and returns up to b rows. For example, pageStart 20 and
    // pageSize 20 give the 21st to 40th newest messages of the thread. A negative pageSize removes
    // the cap.
    val _sql: String = "select * from customer_message where threadId=? order by time desc limit ?,? "
    // Runs as a read-only call outside a transaction.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, threadId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, pageStart.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, pageSize.toLong())
        // The column indexes are looked up by name once, before the loop. A column missing from
        // the result throws here rather than returning wrong fields.
        val _columnIndexOfLocalMsgId: Int = getColumnIndexOrThrow(_stmt, "localMsgId")
        val _columnIndexOfChatTypeNum: Int = getColumnIndexOrThrow(_stmt, "chatTypeNum")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfBigPicUrl: Int = getColumnIndexOrThrow(_stmt, "bigPicUrl")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfLocalPicUrl: Int = getColumnIndexOrThrow(_stmt, "localPicUrl")
        val _columnIndexOfHeadUrl: Int = getColumnIndexOrThrow(_stmt, "headUrl")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfSendStateValue: Int = getColumnIndexOrThrow(_stmt, "sendStateValue")
        val _columnIndexOfSendUid: Int = getColumnIndexOrThrow(_stmt, "sendUid")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfShowChatTime: Int = getColumnIndexOrThrow(_stmt, "showChatTime")
        val _result: MutableList<ChatMessageDb> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatMessageDb
          val _tmpLocalMsgId: Long = _stmt.getLong(_columnIndexOfLocalMsgId)
          val _tmpChatTypeNum: Int = _stmt.getLong(_columnIndexOfChatTypeNum).toInt()
          val _tmpContent: String = _stmt.getText(_columnIndexOfContent)
          val _tmpBigPicUrl: String = _stmt.getText(_columnIndexOfBigPicUrl)
          val _tmpThumbnail: String = _stmt.getText(_columnIndexOfThumbnail)
          val _tmpLocalPicUrl: String = _stmt.getText(_columnIndexOfLocalPicUrl)
          val _tmpHeadUrl: String = _stmt.getText(_columnIndexOfHeadUrl)
          val _tmpTime: Long = _stmt.getLong(_columnIndexOfTime)
          val _tmpSendStateValue: Int = _stmt.getLong(_columnIndexOfSendStateValue).toInt()
          val _tmpSendUid: Long = _stmt.getLong(_columnIndexOfSendUid)
          val _tmpThreadId: String = _stmt.getText(_columnIndexOfThreadId)
          val _tmpShowChatTime: Boolean
          val _tmp: Int = _stmt.getLong(_columnIndexOfShowChatTime).toInt()
          _tmpShowChatTime = _tmp != 0
          // The constructor arguments are positional and must stay in the field order of
          // ChatMessageDb.
          _item = ChatMessageDb(_tmpLocalMsgId, _tmpChatTypeNum, _tmpContent, _tmpBigPicUrl, _tmpThumbnail, _tmpLocalPicUrl, _tmpHeadUrl, _tmpTime, _tmpSendStateValue, _tmpSendUid, _tmpThreadId, _tmpShowChatTime)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No column needs a type converter, because the one Boolean is converted inline as 1 or 0.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
