package com.calmeto.g3.facade.yop.ca.facade;

import com.calmeto.g3.facade.yop.ca.dto.CertKeyCreateRequest;
import com.calmeto.g3.facade.yop.ca.dto.CertKeyDeferRequest;
import com.calmeto.g3.facade.yop.ca.dto.CertKeyDisableRequest;
import com.calmeto.g3.facade.yop.ca.dto.CertKeyEnableRequest;
import com.calmeto.g3.facade.yop.ca.dto.CertKeyRevokeRequest;
import com.calmeto.g3.facade.yop.ca.dto.ISVCertChangeRecordDTO;
import com.calmeto.g3.facade.yop.ca.dto.ISVCertChangeRecordQueryParam;
import com.calmeto.g3.facade.yop.ca.dto.ISVCertDTO;
import com.calmeto.g3.facade.yop.ca.enums.CertTypeEnum;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.List;

/**
 *
 * 商户密钥服务 接口，提供 <b>"商户密钥"</b> 相关操作.
 */
public interface ISVCertFacade {

    /**
     * 根据 appKey 获取商户公钥.
     * @param customerNo
     * @param appKey
     * @return PublicKey
     */
    PublicKey queryPublicKeyByAppKey(String customerNo, String appKey) throws NoSuchAlgorithmException, InvalidKeySpecException;

    /**
     * 获取商户公钥.
     * @param appKey
     * @param merchantNo
     * @param serialNo 序列号
     * @return PublicKey
     */
    PublicKey queryPublicKeyByAppKey(String appKey, String merchantNo, int serialNo) throws NoSuchAlgorithmException, InvalidKeySpecException;

    /**
     * 根据appKey获取商户私钥.
     * @param appKey
     * @param merchantNo
     * @return List<String>
     */
    List<String>  querySecretKeyByAppKey(String appKey, String merchantNo);

    /**
     * 获取商户私钥.
     * @param appKey
     * @param merchantNo
     * @param serialNo 序列号
     * @return List<String>
     */
    List<String> querySecretKeyByAppKey(String appKey, String merchantNo, int serialNo);

    /**
     * 生成商户密钥.
     * @param certKeyCreateRequest
     * @return String
     */
    String generateKey(CertKeyCreateRequest certKeyCreateRequest) throws NoSuchAlgorithmException, InvalidKeySpecException;

    /**
     * 密钥续期.
     * @param certKeyDeferRequest
     */
    void deferKey(CertKeyDeferRequest certKeyDeferRequest);

    /**
     * 密钥作废.
     * @param certKeyRevokeRequest
     */
    void revokeKey(CertKeyRevokeRequest certKeyRevokeRequest);

    /**
     * 密钥启用.
     * @param certKeyEnableRequest
     */
    void enableKey(CertKeyEnableRequest certKeyEnableRequest);

    /**
     * 密钥禁用.
     * @param certKeyDisableRequest
     */
    void disableKey(CertKeyDisableRequest certKeyDisableRequest);

    /**
     * 根据customerNo 查询生效的密钥.
     * @param customerNo
     * @param certType 密钥类型
     * @return List<ISVCertDTO>
     */
    List<ISVCertDTO> queryAvailableKey(String customerNo, CertTypeEnum certType);

    /**
     * 根据customerNo 获取该商户已有密钥.
     * @param customerNo
     * @param certType 密钥类型
     * @return List<ISVCertDTO>
     */
    List<ISVCertDTO> queryKey(String customerNo,CertTypeEnum certType);

    /**
     * 根据key 的id 查询 密钥.
     * @param id
     * @return ISVCertDTO
     */
    ISVCertDTO queryById(Long id);

    /**
     * 查询密钥的变更记录.
     * @param queryParam
     * @return List<ISVCertChangeRecordDTO>
     */
    List<ISVCertChangeRecordDTO> queryChangeRecord(ISVCertChangeRecordQueryParam queryParam);

    /**
     * 根据密钥过期时间区间查询密钥信息.
     * @param startDate
     * @param endDate
     * @return List<ISVCertDTO>
     */
    List<ISVCertDTO> queryByExpiredDateInterval(Date startDate , Date endDate);

}
