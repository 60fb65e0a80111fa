package com.calmeto.g3.facade.yop.ca.dto;

import com.calmeto.g3.facade.yop.ca.enums.CertOpEnum;

import java.io.Serializable;

/**
 * Base of the key operation requests; each subclass names its operation.
 */
public abstract class CertKeyOpBaseRequest implements Serializable {

    private static final long serialVersionUID = 4101318569702381275L;

    public abstract CertOpEnum getOpType();
}
