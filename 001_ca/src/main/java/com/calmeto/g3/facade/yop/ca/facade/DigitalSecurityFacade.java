package com.calmeto.g3.facade.yop.ca.facade;

import com.calmeto.g3.facade.yop.ca.dto.DigitalEnvelopeDTO;
import com.calmeto.g3.facade.yop.ca.dto.DigitalSignatureDTO;
import com.calmeto.g3.facade.yop.ca.exceptions.DecryptFailedException;
import com.calmeto.g3.facade.yop.ca.exceptions.EncryptFailedException;
import com.calmeto.g3.facade.yop.ca.exceptions.PublicKeyNotFoundException;
import com.calmeto.g3.facade.yop.ca.exceptions.SignFailedException;
import com.calmeto.g3.facade.yop.ca.exceptions.VerifySignFailedException;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 *
 * 数字化安全接口定义.
 */
public interface DigitalSecurityFacade {

    /**
     * 数字信封加密及签名
     * @param receiver
     * @return DigitalEnvelope 数字信封
     */
    DigitalEnvelopeDTO encryptAndSign(DigitalEnvelopeDTO receiver) throws PublicKeyNotFoundException, InvalidKeySpecException, NoSuchAlgorithmException;

    /**
     * 数字信封解密及验签
     *
     * @param sender
     * @return DigitalEnvelope
     */
    DigitalEnvelopeDTO decryptAndVerify(DigitalEnvelopeDTO sender) throws PublicKeyNotFoundException, DecryptFailedException, VerifySignFailedException, InvalidKeySpecException, NoSuchAlgorithmException;

    /** 数字签名
     *
     * @param dto
     */
    DigitalSignatureDTO sign(DigitalSignatureDTO dto) throws SignFailedException,EncryptFailedException;

    /** 验证签名
     * 简介：验证数据是否被篡改。
     *@param digitalSignature
     */
    DigitalSignatureDTO verify(DigitalSignatureDTO digitalSignature) throws VerifySignFailedException, DecryptFailedException, InvalidKeySpecException, NoSuchAlgorithmException;

}
