package com.calmeto.g3.utils.common.datasource;

import com.mchange.v2.c3p0.AbstractComboPooledDataSource;

/**
 * c3p0 connection pool configured through its setters (c3p0's ComboPooledDataSource is final, so
 * this class stands in for it).
 */
public class YeepayComboPooledDataSource extends AbstractComboPooledDataSource {

    private static final long serialVersionUID = -4586245392612880390L;

    public YeepayComboPooledDataSource() {
        super();
    }
}
