package com.calmeto.g3.utils.soa.common;

import com.alibaba.dubbo.common.utils.StringUtils;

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
     * Matches the constant name exactly and case-sensitively. Null, lowercase or any other text
     * gives UNKNOWN instead of throwing.
     */
    public static AddressRoleEnum valueFrom(String role) {
        if (StringUtils.isEquals(role, IN.name())) {
            return IN;
        }

        if (StringUtils.isEquals(role, OUT.name())) {
            return OUT;
        }

        return UNKNOWN;
    }
}
