package com.cyvitro.girlsecret.ccp.sqlite;

/**
 * Base of the column-name holders in CCPSqliteManager. Rows are addressed by SQLite's rowid, so
 * no id column is shared.
 */
public class BaseColumn {
}
