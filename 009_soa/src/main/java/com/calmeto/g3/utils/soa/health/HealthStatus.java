/*
 * Health states reported by checkers. valueOf maps Dubbo status levels, turning WARN into WARNING
 * and any other level, such as ERROR, into FATAL.
 */
package com.calmeto.g3.utils.soa.health;

import com.alibaba.dubbo.common.status.Status;

public enum HealthStatus {

    UNKNOWN,

    OK,

    WARNING,

    FATAL;

    public static HealthStatus valueOf(Status.Level level) {
        switch (level) {
            case OK: return OK;
            case UNKNOWN: return UNKNOWN;
            case WARN: return WARNING;
            default: return FATAL;
        }
    }
}
