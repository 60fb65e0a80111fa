package com.calmeto.g3.facade.yop.ca.facade;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

/**
 *
 * YOP公钥服务接口，提供YOP公钥相关操作服务.
 */
public interface YopCertFacade {

    /**
     * 获取公钥
     * @param serialNo YOP密钥证书序列号
     * @return 公钥
     */
    PublicKey queryYOPPublicKey(String serialNo) throws NoSuchAlgorithmException, InvalidKeySpecException;
}
