/*
 * Declares one operation that takes no arguments and returns no result, so callers see only its
 * side effects.
 */
package com.calmeto.g3.facade.yop.ca.facade;

public interface CaScheduleFacade {

    void fillISVCertMd5();

}
