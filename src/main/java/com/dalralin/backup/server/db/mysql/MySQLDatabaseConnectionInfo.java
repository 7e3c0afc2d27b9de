package com.dalralin.backup.server.db.mysql;

import com.dalralin.backup.server.db.DatabaseConnectionInfo;

/**
 * Connection info of a MySQL (or MariaDB) server.
 */
public class MySQLDatabaseConnectionInfo extends DatabaseConnectionInfo {
}
