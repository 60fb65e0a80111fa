/*
 * Contract for calling a remote method by node name with JSON parameters, returning a
 * ResponseMessage.
 */
package com.calmeto.g3.utils.soa.service;

import com.calmeto.g3.utils.common.json.JSONObject;
import com.calmeto.g3.utils.soa.rpc.protocol.json.dto.ResponseMessage;

public interface SoaGenericService {

    ResponseMessage invoke(String methodNodeName, JSONObject paramMap);
}
