/*
 * Marks a key operation request as a disable request by returning DISABLE as its operation type.
 */
package com.calmeto.g3.facade.yop.ca.dto;

import com.calmeto.g3.facade.yop.ca.enums.CertOpEnum;

public class CertKeyDisableRequest extends CertKeyOpBaseRequest {

    private static final long serialVersionUID = -8103081679993756524L;

    @Override
    public CertOpEnum getOpType() {
        return CertOpEnum.DISABLE;
    }
}
