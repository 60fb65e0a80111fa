/*
 * Every lifecycle, loading, listener and watch method does nothing, and both lookups return null,
 * so callers such as TextResourceUtils must treat null as having no configuration. Listeners and
 * watch callbacks are dropped and are never called.
 */
package com.calmeto.g3.utils.config.mock;

import com.calmeto.g3.utils.config.ConfigNotifyListener;
import com.calmeto.g3.utils.config.ConfigParam;
import com.calmeto.g3.utils.config.ConfigParamGroup;
import com.calmeto.g3.utils.config.ConfigRepository;
import com.calmeto.g3.utils.config.callback.ConfigCallback;

/**
 * 禁用配置中心 (-Ddisableconfig=true) 时使用: 没有任何配置, 查询都返回 null
 */
public class NoneConfigRepository implements ConfigRepository {

    @Override
    public void init() {

    }

    @Override
    public void destory() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void loadConfig(String... groupName) {

    }

    @Override
    public void loadAllConfig() {

    }

    @Override
    public ConfigParam getConfig(String groupName, String configName) {
        return null;
    }

    @Override
    public ConfigParamGroup getConfigGroup(String groupName) {
        // ConfigurationUtils.getConfigParamGroup passes this null straight to its caller.
        return null;
    }

    @Override
    public void addListener(ConfigNotifyListener listener) {

    }

    @Override
    public <T> void watch(String groupName, String configName, ConfigCallback<T> callback) {

    }
}
