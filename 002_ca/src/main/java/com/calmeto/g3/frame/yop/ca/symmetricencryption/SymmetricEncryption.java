package com.calmeto.g3.frame.yop.ca.symmetricencryption;

/**
 * 对称/非对称分组加密工具
 *
 */
public interface SymmetricEncryption {

    /**
     * 随机生成一个key
     *
     * @return 随机生成的key
     */
    byte[] generateRandomKey();

    /**
     * 加密
     *
     * @param privateKeyOrPublicKey 密钥
     * @param plainMessage          明文
     * @return 密文
     */
    byte[] encrypt(byte[] privateKeyOrPublicKey, byte[] plainMessage);

    /**
     * 解密
     *
     * @param privateKeyOrPublicKey 密钥
     * @param cipherMessage         密文
     * @return 明文
     */
    byte[] decrypt(byte[] privateKeyOrPublicKey, byte[] cipherMessage);
}
