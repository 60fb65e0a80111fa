/*
 * Produces an initialized UnitOfWorkFactory from an ORM configuration.
 */
package com.calmeto.g3.utils.dal.unitofwork;

import com.calmeto.g3.utils.dal.config.ORMConfig;

public interface UnitOfWorkFactoryLoader {
    public UnitOfWorkFactory load(ORMConfig config);
}
