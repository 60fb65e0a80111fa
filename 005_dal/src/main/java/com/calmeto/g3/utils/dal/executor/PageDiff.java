/*
 * Mutable paging cursor shared through request ext data while one page is read across several
 * tables: the table to query, the row to start at there, how many rows are still needed, and
 * whether reading has finished.
 */
package com.calmeto.g3.utils.dal.executor;

public class PageDiff {
    private boolean isChangeTable;

    /**
     * 分页查询结束
     */
    private boolean isOver;
    /**
     * 本表内开始读取的行
     */
    private Integer newStartRow;

    /**
     * Rows still missing from the page; shrinks as each table contributes rows.
     */
    private Integer newLimitCount;

    /**
     * Index into the route result's rule list.
     */
    private Integer newTableIndex;

    public Integer getNewTableIndex() {
        return newTableIndex;
    }

    public void setNewTableIndex(Integer newTableIndex) {
        this.newTableIndex = newTableIndex;
    }

    public Integer getNewStartRow() {
        return newStartRow;
    }

    public void setNewStartRow(Integer newStartRow) {
        this.newStartRow = newStartRow;
    }

    public Integer getNewLimitCount() {
        return newLimitCount;
    }

    public void setNewLimitCount(Integer newLimitCount) {
        this.newLimitCount = newLimitCount;
    }

    public boolean isChangeTable() {
        return isChangeTable;
    }

    public void setChangeTable(boolean isChangeTable) {
        this.isChangeTable = isChangeTable;
    }

    public boolean isOver() {
        return isOver;
    }

    public void setOver(boolean isOver) {
        this.isOver = isOver;
    }

}
