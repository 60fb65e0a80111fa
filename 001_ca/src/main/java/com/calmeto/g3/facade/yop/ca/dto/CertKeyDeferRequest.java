/*
 * Marks a key operation request as a deferral by returning DEFER as its operation type.
 */
package com.calmeto.g3.facade.yop.ca.dto;

import com.calmeto.g3.facade.yop.ca.enums.CertOpEnum;

public class CertKeyDeferRequest extends CertKeyOpBaseRequest {

    private static final long serialVersionUID = -2215628816497697255L;

    @Override
    public CertOpEnum getOpType() {
        return CertOpEnum.DEFER;
    }
}
