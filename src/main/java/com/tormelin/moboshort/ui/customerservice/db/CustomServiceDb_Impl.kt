/*
 * Backs a two-table Room database for customer service chat: `customer_message` holds individual
 * messages, and `customer_list` holds one summary row per thread. Room opens the database through
 * the delegate built in `createOpenDelegate`. It calls `createAllTables` on a new file,
 * `onValidateSchema` to compare the live tables against the expected columns and indices, and
 * `onOpen` to start change tracking. The invalidation tracker watches both tables, so observers of
 * DAO queries are told when either one changes. The DAO is created once, lazily, and shared by
 * every caller of `getCustomServiceDao`.
 */
package com.tormelin.moboshort.ui.customerservice.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class CustomServiceDb_Impl : CustomServiceDb() {
  /**
   * Kotlin's default `lazy` is synchronized, so concurrent first calls still produce a single DAO
   * instance.
   */
  private val daoLazy: Lazy<CustomServiceDao> = lazy {
    CustomServiceDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1 plus two identity hashes. The first hash must equal the value written into
    // `room_master_table` in `createAllTables`; a stored hash that differs tells Room the schema
    // no longer matches.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "980b26bef82bcad52923a9d566d5d6cb", "f00a7ebdfcc0c31b11a444569c67b22f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT keeps `localMsgId` values from being reused after deletes. Every column is
        // NOT NULL, so each entity field must carry a value, such as an empty string for a missing
        // picture URL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `customer_message` (`localMsgId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chatTypeNum` INTEGER NOT NULL, `content` TEXT NOT NULL, `bigPicUrl` TEXT NOT NULL, `thumbnail` TEXT NOT NULL, `localPicUrl` TEXT NOT NULL, `headUrl` TEXT NOT NULL, `time` INTEGER NOT NULL, `sendStateValue` INTEGER NOT NULL, `sendUid` INTEGER NOT NULL, `threadId` TEXT NOT NULL, `showChatTime` INTEGER NOT NULL)")
        // Speeds up lookups by `threadId`. This index must also appear in the expected `TableInfo`
        // in `onValidateSchema`, or validation fails.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_customer_message_threadId` ON `customer_message` (`threadId`)")
        // `threadId` is the primary key, so each thread has at most one summary row, and a second
        // insert with the same `threadId` conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `customer_list` (`threadId` TEXT NOT NULL, `unReadCount` INTEGER NOT NULL, `chatTypeNum` INTEGER NOT NULL, `content` TEXT NOT NULL, `bigPicUrl` TEXT NOT NULL, `thumbnail` TEXT NOT NULL, `headUrl` TEXT NOT NULL, PRIMARY KEY(`threadId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Fixed id 42 with INSERT OR REPLACE keeps exactly one identity row, however often
        // creation runs.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '980b26bef82bcad52923a9d566d5d6cb')")
      }

      // Only the entity tables are dropped; `room_master_table` stays and is overwritten when the
      // tables are recreated.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `customer_message`")
        connection.execSQL("DROP TABLE IF EXISTS `customer_list`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so that writes to the tracked tables can notify observers on this
        // connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears FTS sync triggers before a migration; neither table here is an FTS table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected shape of each table, reads the actual shape with `TableInfo.read`, and
      // returns at the first mismatch with both descriptions. `customer_message` is checked before
      // `customer_list`.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsCustomerMsg: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are: name, SQL type, not-null, primary-key position (1 means the first key
        // column, 0 means not part of the key), and no default value.
        _columnsCustomerMsg.put("localMsgId", TableInfo.Column("localMsgId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerMsg.put("chatTypeNum", TableInfo.Column("chatTypeNum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerMsg.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerMsg.put("bigPicUrl", TableInfo.Column("bigPicUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerMsg.put("thumbnail", TableInfo.Column("thumbnail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerMsg.put("localPicUrl", TableInfo.Column("localPicUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerMsg.put("headUrl", TableInfo.Column("headUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerMsg.put("time", TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerMsg.put("sendStateValue", TableInfo.Column("sendStateValue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerMsg.put("sendUid", TableInfo.Column("sendUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerMsg.put("threadId", TableInfo.Column("threadId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerMsg.put("showChatTime", TableInfo.Column("showChatTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomerMsg: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomerMsg: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCustomerMsg.add(TableInfo.Index("index_customer_message_threadId", false, listOf("threadId"), listOf("ASC")))
        // No foreign keys are expected, so a foreign key present in the live table would count as
        // a mismatch.
        val _infoCustomerMsg: TableInfo = TableInfo("customer_message", _columnsCustomerMsg, _foreignKeysCustomerMsg, _indicesCustomerMsg)
        val _existingCustomerMsg: TableInfo = TableInfo.read(connection, "customer_message")
        if (!_infoCustomerMsg.equals(_existingCustomerMsg)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |customer_message(com.tormelin.moboshort.ui.customerservice.db.ChatMessageDb).
              | Expected:
              |""".trimMargin() + _infoCustomerMsg + """
              |
              | Found:
              |""".trimMargin() + _existingCustomerMsg)
        }
        val _columnsCustomerList: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomerList.put("threadId", TableInfo.Column("threadId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerList.put("unReadCount", TableInfo.Column("unReadCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerList.put("chatTypeNum", TableInfo.Column("chatTypeNum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerList.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerList.put("bigPicUrl", TableInfo.Column("bigPicUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerList.put("thumbnail", TableInfo.Column("thumbnail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomerList.put("headUrl", TableInfo.Column("headUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomerList: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomerList: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCustomerList: TableInfo = TableInfo("customer_list", _columnsCustomerList, _foreignKeysCustomerList, _indicesCustomerList)
        val _existingCustomerList: TableInfo = TableInfo.read(connection, "customer_list")
        if (!_infoCustomerList.equals(_existingCustomerList)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |customer_list(com.tormelin.moboshort.ui.customerservice.db.ChatConfigDb).
              | Expected:
              |""".trimMargin() + _infoCustomerList + """
              |
              | Found:
              |""".trimMargin() + _existingCustomerList)
        }
        // Both tables match what the entities declare.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "customer_message", "customer_list")
  }

  public override fun clearAllTables() {
    // `false` because neither table declares foreign keys, so there are no constraints to defer
    // while rows are deleted.
    super.performClear(false, "customer_message", "customer_list")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO's converter list comes from its implementation class, so Room can check that each
    // required converter is supplied.
    _typeConvertersMap.put(CustomServiceDao::class, CustomServiceDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because no auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations exist for this single-version schema.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun getCustomServiceDao(): CustomServiceDao = daoLazy.value
}
