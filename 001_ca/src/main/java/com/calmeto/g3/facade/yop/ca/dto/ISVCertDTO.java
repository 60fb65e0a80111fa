package com.calmeto.g3.facade.yop.ca.dto;

import java.io.Serializable;

/**
 * A merchant key, passed between the CA service and its callers.
 */
public class ISVCertDTO implements Serializable {

    private static final long serialVersionUID = 8948021973154605478L;
}
