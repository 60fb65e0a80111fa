/*
 * Holds a symmetric key as a string together with its algorithm name, and always reports true for
 * isSymmetric.
 */
package com.calmeto.g3.facade.yop.ca.dto;

public class CertSecretKey extends CertKeyImpl {

    private String secretKey;

    public CertSecretKey() {
    }

    public CertSecretKey(String alg, String key) {
        this.algorithm = alg;
        this.secretKey = key;
    }

    @Override
    public boolean isSymmetric() {
        return true;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * The format is a fixed label and does not look at the stored key string.
     */
    @Override
    public String getFormat() {
        return "base64";
    }
}
