/*
 * Contract for storing BizLogDTO records, either singly or as a list.
 */
package com.calmeto.g3.utils.soa.service;

import com.calmeto.g3.utils.soa.log.BizLogDTO;

import java.util.List;

public interface SoaBizLogService {

    void save(BizLogDTO bizLogDTO);

    void batchSave(List<BizLogDTO>  bizLogDTOs);
}
