package com.calmeto.g3.facade.yop.ca.dto;

import java.io.Serializable;

/**
 * One change record of a merchant key, passed between the CA service and its callers.
 */
public class ISVCertChangeRecordDTO implements Serializable {

    private static final long serialVersionUID = 2924667366288789763L;
}
