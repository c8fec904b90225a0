/*
 * Wraps a support SQLite database. The two begin calls pass straight through to the database. The
 * transaction query always answers false, and SQL execution with bind arguments always throws,
 * whatever the input.
 */
package app.db.transaction;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteTransactionListener;

import androidx.sqlite.db.SupportSQLiteDatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TransactionHelper {
    public static boolean inTransaction(
            SupportSQLiteDatabase target
    ) {
        return false;
    }

    public static void execSql(
            SupportSQLiteDatabase target,
            @NotNull String sql,
            @Nullable @SuppressLint("ArrayReturn") Object[] bindArgs
    ) {
        throw new UnsupportedOperationException();
    }

    public static void beginTransactionWithListener(
            SupportSQLiteDatabase target,
            @NotNull SQLiteTransactionListener transactionListener
    ) {
        // The listener goes to the database unchanged and gets its begin, commit and rollback
        // callbacks from there.
        target.beginTransactionWithListener(transactionListener);
    }

    public static void beginTransaction(
            SupportSQLiteDatabase target
    ) {
        target.beginTransaction();
    }
}
