package com.calmeto.g3.facade.yop.ca.dto;

import java.io.Serializable;

/**
 * Query conditions for merchant key change records, passed between the CA service and its callers.
 */
public class ISVCertChangeRecordQueryParam implements Serializable {

    private static final long serialVersionUID = 8844448943453593224L;
}
