package com.calmeto.g3.utils.soa.common;

public enum AddressRoleEnum {

    IN("对内"),
    OUT("对外"),
    UNKNOWN("未知"),

    ;

    private String desc;

    private AddressRoleEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Matches the constant name ignoring case, so "in" and "IN" both give IN. Null or any other
     * text gives UNKNOWN instead of throwing.
     */
    public static AddressRoleEnum valueFrom(String role) {
        if (IN.name().equalsIgnoreCase(role)) {
            return IN;
        }

        if (OUT.name().equalsIgnoreCase(role)) {
            return OUT;
        }

        return UNKNOWN;
    }
}
