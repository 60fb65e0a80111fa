package com.calmeto.g3.facade.yop.ca.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Key types. The value codes equal the constant names, for example "RSA" maps to RSA.
 */
public enum CertTypeEnum {

    RSA("RSA", "RSA非对称密钥"),

    AES("AES", "AES对称密钥");

    private static final Map<String, CertTypeEnum> VALUE_MAP = new HashMap<String, CertTypeEnum>();

    static {
        for (CertTypeEnum item : CertTypeEnum.values()) {
            VALUE_MAP.put(item.value, item);
        }
    }

    private String value;
    private String displayName;

    CertTypeEnum(String value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    /**
     * Case-sensitive lookup. Returns null for null input or an unknown code.
     */
    public static CertTypeEnum parse(String value) {
        return VALUE_MAP.get(value);
    }

    public String getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static Map<String, CertTypeEnum> getValueMap() {
        return VALUE_MAP;
    }
}
