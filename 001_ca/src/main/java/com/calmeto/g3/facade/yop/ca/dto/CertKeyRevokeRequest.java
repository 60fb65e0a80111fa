package com.calmeto.g3.facade.yop.ca.dto;

import com.calmeto.g3.facade.yop.ca.enums.CertOpEnum;

/**
 * The operation type is fixed to REVOKE by the class, not set per instance.
 */
public class CertKeyRevokeRequest extends CertKeyOpBaseRequest {

    private static final long serialVersionUID = 3145198057043695083L;

    @Override
    public CertOpEnum getOpType() {
        return CertOpEnum.REVOKE;
    }
}
