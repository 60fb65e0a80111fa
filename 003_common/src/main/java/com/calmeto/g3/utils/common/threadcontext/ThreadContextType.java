/*
 * Origin of a context; ThreadContextValve picks WEB or INTERFACE.
 */
package com.calmeto.g3.utils.common.threadcontext;

public enum ThreadContextType {
    WEB, INTERFACE, TASK, MANUAL
}
