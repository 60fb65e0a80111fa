package com.calmeto.g3.facade.yop.ca.dto;

import com.calmeto.g3.facade.yop.ca.enums.CertOpEnum;

/**
 * The operation type is fixed to CREATE by the class.
 */
public class CertKeyCreateRequest extends CertKeyOpBaseRequest {

    private static final long serialVersionUID = 2905436532716263418L;

    @Override
    public CertOpEnum getOpType() {
        return CertOpEnum.CREATE;
    }
}
