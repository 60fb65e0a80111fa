/*
 * Lists the operations that can be applied to a certificate key, each with a string code and a
 * display name. A static table, filled once when the class loads, maps each code back to its
 * constant.
 */
package com.calmeto.g3.facade.yop.ca.enums;

import java.util.HashMap;
import java.util.Map;

public enum CertOpEnum {

    CREATE("CREATE", "创建"),

    REVOKE("REVOKE", "吊销"),

    DEFER("DEFER", "展期"),

    ENABLE("ENABLE", "启用"),

    DISABLE("DISABLE", "禁用");

    private static final Map<String, CertOpEnum> VALUE_MAP = new HashMap<String, CertOpEnum>();

    static {
        for (CertOpEnum item : CertOpEnum.values()) {
            VALUE_MAP.put(item.value, item);
        }
    }

    private String value;
    private String displayName;

    CertOpEnum(String value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    /**
     * Matches the exact code only: for example "DEFER" returns DEFER, while "defer" or null
     * returns null.
     */
    public static CertOpEnum parse(String value) {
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
    public static Map<String, CertOpEnum> getValueMap() {
        return VALUE_MAP;
    }
}
