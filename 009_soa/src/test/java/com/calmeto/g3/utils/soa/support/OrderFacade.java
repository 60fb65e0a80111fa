package com.calmeto.g3.utils.soa.support;

import com.calmeto.g3.utils.soa.service.SoaGenericService;

/**
 * A facade exported over "jsonx" and called generically by name.
 */
public interface OrderFacade extends SoaGenericService {

    String query(String id);
}
