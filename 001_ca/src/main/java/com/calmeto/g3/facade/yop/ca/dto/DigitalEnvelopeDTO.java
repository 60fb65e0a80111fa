package com.calmeto.g3.facade.yop.ca.dto;

import java.io.Serializable;

/**
 * A digital envelope, passed between the CA service and its callers.
 */
public class DigitalEnvelopeDTO implements Serializable {

    private static final long serialVersionUID = 795617436833278430L;
}
