/*
 * Holds an empty no-op method and a connection-pool query that answers false for any driver
 * without reading it.
 */
package app.db.connection;

import androidx.sqlite.SQLiteDriver;

import kotlin.jvm.JvmName;

public final class DriverHelper {
    public static void noOp() {
    }

    @JvmName(name = "hasConnectionPool")
    public static boolean getHasConnectionPool(
            SQLiteDriver target
    ) {
        return false;
    }
}
