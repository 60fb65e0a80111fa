/*
 * Turns a configured class name into a ready UnitOfWorkFactory by instantiating it through
 * ObjectInstancer and calling init with the ORM configuration before returning it.
 */
package com.calmeto.g3.utils.dal.unitofwork;

import com.calmeto.g3.utils.dal.config.ORMConfig;
import com.calmeto.g3.utils.dal.support.ObjectInstancer;

public class ORMTypeIndicatorUnitOfWorkFactoryLoader implements UnitOfWorkFactoryLoader {
    private String unitOfWorkFactoryClass;

    public ORMTypeIndicatorUnitOfWorkFactoryLoader(String unitOfWorkFactoryClass) {
        this.unitOfWorkFactoryClass = unitOfWorkFactoryClass;
    }

    @Override
    public UnitOfWorkFactory load(ORMConfig config) {
        // The cast throws ClassCastException if the named class does not implement
        // UnitOfWorkFactory.
        UnitOfWorkFactory factory = (UnitOfWorkFactory) ObjectInstancer.newInstance(unitOfWorkFactoryClass);
        factory.init(config);

        return factory;
    }
}
