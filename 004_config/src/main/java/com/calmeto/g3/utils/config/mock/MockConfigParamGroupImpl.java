/*
 * Keeps one configuration group in memory as a hash map from key to parameter: addConfig fills it
 * and the interface getters read it.
 */
package com.calmeto.g3.utils.config.mock;

import com.calmeto.g3.utils.config.ConfigParam;
import com.calmeto.g3.utils.config.ConfigParamGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MockConfigParamGroupImpl implements ConfigParamGroup {

    private Map<String,ConfigParam> configs = new HashMap<String ,ConfigParam>() ;

    public void addConfig(String key,ConfigParam config){
        configs.put(key,config);
    }

    @Override
    public ConfigParam getConfig(String key) {
        return configs.get(key);
    }

    @Override
    public List<ConfigParam> values() {
        // values and keys return new list copies in the hash map's unspecified order, so callers
        // may change them freely; a repeated key in addConfig replaces the earlier parameter.
        return new ArrayList<ConfigParam>(configs.values());
    }

    @Override
    public List<String> keys() {
        return new ArrayList<String>(configs.keySet());
    }
}
