/*
 * Runs named templates against a model or criteria object to insert, query, update or delete, with
 * commit, rollback and close over the same unit.
 */
package com.calmeto.g3.utils.dal.unitofwork;

import java.util.List;
import java.util.Map;

public interface UnitOfWork {
    public void insert(String templateName, Object model);

    public List queryList(String templateName, Object criteria);

    public Object queryOne(String templateName, Object criteria);

    /**
     * Returns the rows of one page as maps, given the current page and the page size.
     */
    List<Map> queryPage(String templateName, Object criteria, Integer current, Integer pageSize);

    public void updateWithSql(String templateName, Object model);

    public void deleteWithSql(String templateName, Object criteria);

    public void commit();

    public void rollback();

    public void close();
}
