/*
 * Two rule styles; Rule starts with Normal.
 */
package com.calmeto.g3.utils.dal.tableroute;

public enum RuleStyle {
    Simple, Normal;
}
