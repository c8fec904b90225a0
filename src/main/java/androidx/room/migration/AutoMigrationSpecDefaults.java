package androidx.room.migration;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.room.driver.SupportSQLiteConnection;

import org.jetbrains.annotations.NotNull;

/**
 * Default implementations of the post-migration callbacks of {@link AutoMigrationSpec}.
 */
public final class AutoMigrationSpecDefaults {
    /** Default post-migration callback for a support database; does nothing. */
    public static void onPostMigrate(
            AutoMigrationSpec spec, @NotNull SupportSQLiteDatabase database) {
    }

    /** Forwards to the support database callback when the connection wraps one. */
    public static void onPostMigrate(
            AutoMigrationSpec spec, @NotNull SQLiteConnection connection) {
        // Other connection types have no support database to hand over, so for them this default
        // does nothing.
        if (connection instanceof SupportSQLiteConnection) {
            // Passes the wrapped database to the SupportSQLiteDatabase overload of onPostMigrate.
            spec.onPostMigrate(((SupportSQLiteConnection) connection).getDb());
        }
    }
}
