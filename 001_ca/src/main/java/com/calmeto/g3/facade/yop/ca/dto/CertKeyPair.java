/*
 * Carries an asymmetric key pair with its algorithm name. The three-argument constructor fills all
 * fields, isSymmetric is fixed to false, and the format is read from the public key.
 */
package com.calmeto.g3.facade.yop.ca.dto;

import java.security.PrivateKey;
import java.security.PublicKey;

public class CertKeyPair extends CertKeyImpl {

    private PrivateKey privateKey;
    private PublicKey publicKey;

    public CertKeyPair() {
    }

    public CertKeyPair(String alg, PublicKey publicKey, PrivateKey privateKey) {
        this.algorithm = alg;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    @Override
    public boolean isSymmetric() {
        return false;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Delegates to the public key, so a pair built with the no-argument constructor throws a
     * NullPointerException here.
     */
    @Override
    public String getFormat() {
        return publicKey.getFormat();
    }
}
