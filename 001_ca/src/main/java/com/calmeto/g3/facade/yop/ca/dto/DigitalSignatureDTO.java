package com.calmeto.g3.facade.yop.ca.dto;

import java.io.Serializable;

/**
 * A digital signature, passed between the CA service and its callers.
 */
public class DigitalSignatureDTO implements Serializable {

    private static final long serialVersionUID = 3679094301524330144L;
}
