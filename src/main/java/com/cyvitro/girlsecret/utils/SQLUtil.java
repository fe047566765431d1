package com.cyvitro.girlsecret.utils;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQL text for tables and WHERE clauses with ? parameters.
 */
public class SQLUtil {

    /**
     * CREATE TABLE IF NOT EXISTS table (columns), columns being the column definitions.
     */
    public static void createTable(SQLiteDatabase db, String table, String columns) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
    }

    /**
     * "column = ?".
     */
    public static String getSelection(String column) {
        return column + " = ?";
    }

    /**
     * "a = ? OR b = ? ..." for the given columns.
     */
    public static String getSelectionOr(String[] columns) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sb.append(" OR ");
            }
            sb.append(getSelection(columns[i]));
        }
        return sb.toString();
    }
}
