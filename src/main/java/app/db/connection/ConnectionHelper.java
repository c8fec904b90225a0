/*
 * Asking for transaction state always throws an error that names the given connection by its
 * string form, so no value is ever returned.
 */
package app.db.connection;

import androidx.sqlite.SQLiteConnection;

import kotlin.NotImplementedError;

public final class ConnectionHelper {
    public static boolean getInTransactionState(
            SQLiteConnection target
    ) {
        throw new NotImplementedError(target + " does not implement inTransaction().");
    }
}
