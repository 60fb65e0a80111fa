/*
 * Describes a serializable certificate key that reports whether it is symmetric, its algorithm
 * name and its encoding format.
 */
package com.calmeto.g3.facade.yop.ca.dto;

import java.io.Serializable;

public interface CertKey extends Serializable {

    long serialVersionUID = 6603384152749567654L;

    boolean isSymmetric();

    String getAlgorithm();

    String getFormat();
}
