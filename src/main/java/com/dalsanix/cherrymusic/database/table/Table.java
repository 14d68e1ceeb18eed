package com.dalsanix.cherrymusic.database.table;

/**
 * 数据库表
 */
public abstract class Table {

    /**
     * 获取表名
     */
    public abstract String getTableName();

    /**
     * 获取创建表语句
     */
    public abstract String getCreateTableSql();
}
