/*
 * Holds the algorithm name shared by key pairs and secret keys, which the subclass constructors
 * set.
 */
package com.calmeto.g3.facade.yop.ca.dto;

public abstract class CertKeyImpl implements CertKey {

    protected String algorithm;

    @Override
    public String getAlgorithm() {
        return this.algorithm;
    }

}
