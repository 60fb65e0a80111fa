/*
 * Callback that QuotaManager.checkQuota runs while holding a permit. Its return value goes back to
 * the caller.
 */
package com.calmeto.g3.utils.common.quota;

public interface Executable {
    
    public Object execute();

}
