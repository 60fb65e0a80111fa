/*
 * Collects the tables joined in a routed statement, each with schema, name and alias, together
 * with split entries that pair a table suffix with a data-source name. getTables returns the live
 * list, so changes made by callers reach this object.
 */
package com.calmeto.g3.utils.dal.tableroute;

import com.calmeto.g3.utils.dal.tableroute.sql.TableInfo;

import java.util.ArrayList;
import java.util.List;

public class JoinRouteRule {

    private List<TableInfo>      tables = new ArrayList<TableInfo>();

    private List<TableSplitInfo> splits = new ArrayList<TableSplitInfo>();

    public void addTable(String schema, String tableName, String alias) {
        TableInfo table = new TableInfo();
        table.setSchema(schema);
        table.setTableName(tableName);
        table.setAlias(alias);
        tables.add(table);
    }

    public void addSplitInfo(String suffix, String dsName) {
        TableSplitInfo info = new TableSplitInfo();
        info.setSuffix(suffix);
        info.setDsName(dsName);
        splits.add(info);
    }

    /**
     * Empties the split entries but keeps the tables.
     */
    public void removeAllSplitInfo() {
        splits.clear();
    }

    public List<TableInfo> getTables() {
        return tables;
    }

}
