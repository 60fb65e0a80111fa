/*
 * Shared constants naming the RSA algorithm, the UTF8 charset and the MD5withRSA signature
 * algorithm.
 */
package com.calmeto.g3.frame.yop.ca;

public interface Constants {
    String RSA = "RSA";

    String DEFAULT_ENCODING = "UTF8";

    String SIGNATURE_ALGORITHM = "MD5withRSA";
}
