/*
 * Adds narrower typed reads and binds on top of a SQLite statement's long and double calls, and
 * lists the column names. Reads take zero-based column indexes and binds take one-based parameter
 * indexes, as the annotated ranges show. Ints and booleans travel as longs, and floats travel as
 * doubles.
 */
package app.db.connection;

import androidx.annotation.IntRange;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class StatementHelper {
    public static int readInt(
            SQLiteStatement target,
            @IntRange(from = 0) int index
    ) {
        // The narrowing cast keeps only the low 32 bits, so a stored 4294967297 reads back as 1.
        return (int) target.getLong(index);
    }

    public static float readFloat(
            SQLiteStatement target,
            @IntRange(from = 0) int index
    ) {
        return (float) target.getDouble(index);
    }

    @NotNull
    public static List columnNames(
            SQLiteStatement target
    ) {
        // The list is sized to the column count, so a statement with no columns gives an empty
        // list.
        int size = target.getColumnCount();
        List names = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            names.add(target.getColumnName(i));
        }
        return names;
    }

    public static boolean readBoolean(
            SQLiteStatement target,
            @IntRange(from = 0) int index
    ) {
        // Any nonzero value reads as true, so 2 or -1 count as true, not just 1.
        return target.getLong(index) != 0;
    }

    public static void bindInt(
            SQLiteStatement target,
            @IntRange(from = 1) int index,
            int value
    ) {
        target.bindLong(index, value);
    }

    public static void bindFloat(
            SQLiteStatement target,
            @IntRange(from = 1) int index,
            float value
    ) {
        target.bindDouble(index, value);
    }

    public static void bindBoolean(
            SQLiteStatement target,
            @IntRange(from = 1) int index,
            boolean value
    ) {
        // Stored as 1 or 0, so readBoolean gives back the same value.
        target.bindLong(index, value ? 1 : 0);
    }
}
