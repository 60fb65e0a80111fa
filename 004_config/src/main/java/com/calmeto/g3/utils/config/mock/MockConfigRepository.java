/*
 * Builds a read-only mock configuration centre once, in the constructor, from the key/value
 * entries of devcfg/configmock.properties. A key starting with $ opens a section, and the entries
 * that follow go into that section's group, each value turned into a parameter by createParam.
 * Lookups then only read the map. The reload, listener, watch and lifecycle methods have empty
 * bodies, so nothing is ever reloaded.
 */
package com.calmeto.g3.utils.config.mock;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.CommonUtils;
import com.calmeto.g3.utils.common.ConvertUtils;
import com.calmeto.g3.utils.config.ConfigNotifyListener;
import com.calmeto.g3.utils.config.ConfigParam;
import com.calmeto.g3.utils.config.ConfigParamGroup;
import com.calmeto.g3.utils.config.ConfigRepository;
import com.calmeto.g3.utils.config.callback.ConfigCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mock配置中心
 *  会 把configmock.properties中的配置放入配置中心中
 *  配置格式为
 *  $配置类型1
 *  p1=...
 *  p2=...
 *  p3=...
 *  $配置类型2
 *  p1=...
 *  p2=...
 *  p3=...
 */
public class MockConfigRepository implements ConfigRepository {

    private static String CONFIG_PATH = "devcfg/configmock.properties" ;

    private Map<String , ConfigParamGroup> repository = new HashMap<String, ConfigParamGroup>() ;

    public MockConfigRepository() {
        List<Map.Entry<String,String>> list= CommonUtils.loadList(CONFIG_PATH) ;
        String configType = null ;
        for(Map.Entry<String,String> entry : list){
            // Entries with an empty key are skipped and do not end the current section.
            if(CheckUtils.isEmpty(entry.getKey())) {
                continue;
            }
            String key = entry.getKey() + "" ;
            // For example, "$config_type_sys" switches to section config_type_sys. A header seen
            // again reuses the existing group, so its later entries merge into it.
            if(key.startsWith("$")){
                configType = key.substring(1,key.length())  ;
                if(!repository.containsKey(configType)){
                    MockConfigParamGroupImpl group = new MockConfigParamGroupImpl() ;
                    repository.put(configType,group) ;
                }
            }else if(configType!=null){
                // Entries before the first $ header are dropped because configType is still null.
                // The cast holds because every group in the map is created in this constructor.
                MockConfigParamGroupImpl group = (MockConfigParamGroupImpl)repository.get(configType) ;
                group.addConfig(key,createParam(entry.getValue()+"")) ;
            }
        }
    }

    /**
     * Splits the value at its first comma. The text before it names a type handed to
     * ConvertUtils.convert, and the rest is the value. For example, "x,1,2" gives type "x" and
     * value "1,2", while a value with no comma stays the plain string.
     */
    private ConfigParam createParam(String value){
        Object configValue = null ;

        int index = value.indexOf(",") ;
        String type = null ;
        String strValue = null ;
        if(index<0){
            strValue = value ;
        }else{
            type = value.substring(0,index) ;
            strValue = value.substring(index+1,value.length()) ;
        }


        if(type!=null){
            configValue = ConvertUtils.convert(type,strValue) ;
        }else {
            configValue = strValue;
        }

        return new MockConfigParamImpl(configValue) ;
    }

    @Override
    public ConfigParamGroup getConfigGroup(String configType) {
        return repository.get(configType);
    }

    @Override
    public void loadConfig(String ... types) {

    }

    @Override
    public void loadAllConfig() {

    }

    @Override
    public ConfigParam getConfig(String configType, String configKey) {
        // Returns null for either an unknown section or an unknown key in a known section.
        ConfigParamGroup group = repository.get(configType) ;
        if(group==null) { return null ;}
        return group.getConfig(configKey) ;
    }


    public static void main(String[] args) {
        MockConfigRepository rep = new MockConfigRepository() ;

        // Each lookup must exist in the file, since getValue is called on the result without a
        // null check.
        System.out.println(rep.getConfig("config_type_sys","timeout").getValue());
        System.out.println(rep.getConfig("config_type_sys","name").getValue());
        System.out.println(rep.getConfig("config_type_sys","index").getValue());
        System.out.println(rep.getConfig("config_type_app","timeout").getValue());
    }

    @Override
    public void addListener(ConfigNotifyListener listener) {

    }

    @Override
    public <T> void watch(String type,String key, ConfigCallback<T> callback) {

    }

    @Override
    public void init() {

    }

    @Override
    public void destory() {

    }

    @Override
    public void refresh() {

    }

}
