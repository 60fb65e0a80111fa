/*
 * Marks a key operation request as an enable request by returning ENABLE as its operation type.
 */
package com.calmeto.g3.facade.yop.ca.dto;

import com.calmeto.g3.facade.yop.ca.enums.CertOpEnum;

public class CertKeyEnableRequest extends CertKeyOpBaseRequest {

    private static final long serialVersionUID = -4122789687629612069L;

    @Override
    public CertOpEnum getOpType() {
        return CertOpEnum.ENABLE;
    }
}
