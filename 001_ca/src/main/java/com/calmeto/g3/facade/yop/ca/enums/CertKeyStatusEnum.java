/*
 * Lists the states a certificate key can be in, each with a string code and a display name. A
 * static table, filled once when the class loads, maps each code back to its constant.
 */
package com.calmeto.g3.facade.yop.ca.enums;

import java.util.HashMap;
import java.util.Map;

public enum CertKeyStatusEnum {

    AVAILABLE("AVAILABLE", "可用"),

    UNAVAILABLE("UNAVAILABLE", "不可用"),

    REVOKED("REVOKED", "吊销");

    private static final Map<String, CertKeyStatusEnum> VALUE_MAP = new HashMap<String, CertKeyStatusEnum>();

    static {
        for (CertKeyStatusEnum item : CertKeyStatusEnum.values()) {
            VALUE_MAP.put(item.value, item);
        }
    }

    private String value;
    private String displayName;

    CertKeyStatusEnum(String value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    /**
     * Matches the exact code only, so an unknown, differently cased or null code returns null
     * instead of throwing.
     */
    public static CertKeyStatusEnum parse(String value) {
        return VALUE_MAP.get(value);
    }

    public String getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the lookup table itself, so any change made through it also changes what parse
     * returns.
     */
    public static Map<String, CertKeyStatusEnum> getValueMap() {
        return VALUE_MAP;
    }
}
