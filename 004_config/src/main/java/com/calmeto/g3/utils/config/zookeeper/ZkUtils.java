/*
 * Stores, reads and watches Config entries in ZooKeeper through one shared Curator client, which
 * is built when the class loads. Each entry lives at the node namespace/type/key, and any "/" in
 * the key becomes "$". write, update and delete map a Config to its path through makeConfigPath
 * and serialize it with SerializeUtils. getConfig lists the key nodes of a namespace, all of them
 * or only those of the given types, and loads them on a fixed pool into a map of type to key to
 * value. watch and NodeWatch attach Curator caches whose listeners decode node data and hand it to
 * a Watcher or ConfigCallback.
 */
package com.calmeto.g3.utils.config.zookeeper;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.config.callback.ConfigCallback;
import com.calmeto.g3.utils.config.entity.Config;
import com.calmeto.g3.utils.config.utils.ConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * Zookeeper基操
 *
 */
public class ZkUtils {

    /**
     * znode 变化监控事件
     *
     * @param <T>
     */
    public static abstract class Watcher<T> {
        /**
         * znode 变化事件类型
         */
        public enum EventType {
            /**
             * watch sends only UPDATE, for both added and changed nodes, and DELETE; ADD is never
             * passed there.
             */
            ADD, UPDATE, DELETE
        }

        /**
         * Together with configType and configKey, this names the one node that watch follows,
         * turned into namespace/type/key by makeConfigPath.
         */
        private String nameSpace;
        private String configType;
        private String configKey;

        public Watcher(String nameSpace, String configType, String configKey) {
            this.nameSpace = nameSpace;
            this.configType = configType;
            this.configKey = configKey;
        }

        /**
         * 对 znode 变化事件进行处理
         *
         * @param eventType znode 变化事件类型
         * @param data      znode 下存储的数据
         * @throws Exception
         */
        public abstract void process(ZkUtils.Watcher.EventType eventType, T data) throws Exception;

        public String getNameSpace() {
            return nameSpace;
        }

        public String getConfigType() {
            return configType;
        }

        public String getConfigKey() {
            return configKey;
        }

    }

    /**
     * logger
     */
    private static Logger logger = LoggerFactory.getLogger(ZkUtils.class);

    /**
     * zookeeper 路径默认分隔符
     */
    public static final String PATH_SEPARATOR = "/";

    /**
     * key中含有 "/" 时，zookeeper 存储数据需要的替代字符串
     */
    public static final String PATH_TRANSFER = "$";

    /**
     * zookeeper client
     */
    private static CuratorFramework curatorFramework;

    /**
     * 线程池大小
     */
    private static final int ThreadPoolSize = 10;

    static {
        /**
         * 只是获取客户端连接
         */
        curatorFramework = ZookeeperFactory.getInstance();
    }

    /**
     * 保存配置到zookeeper
     *
     * @param config
     * @throws Exception
     */
    public static void write(Config config) throws Exception {
        // An existing node is overwritten; otherwise it is created along with any missing parents.
        // checkExists also returns false when the check itself fails, so a create is then
        // attempted. Unlike update, errors are logged and rethrown.
        try {
            if (checkExists(makeConfigPath(config))) {
                curatorFramework.setData().forPath(makeConfigPath(config), getConfigBytes(config));
            } else {
                // 创建路径，并初始化数据
                curatorFramework.create().creatingParentsIfNeeded().forPath(makeConfigPath(config), getConfigBytes(config));
            }
        } catch (Exception e) {
            logger.error("插入异常", e);
            throw e;
        }
    }

    /**
     * update zookeeper
     *
     * @param config
     */
    public static void update(Config config) {
        // Same set-or-create logic as write, but errors are only logged, and the caller gets no
        // exception.
        String path = makeConfigPath(config);
        try {
            if (checkExists(path)) {
                curatorFramework.setData().forPath(path, getConfigBytes(config));
            } else {
                curatorFramework.create().creatingParentsIfNeeded().forPath(path, getConfigBytes(config));
            }
        } catch (Exception e) {
            logger.error("update to zookeeper error,ConfigNameSpace:{},ConfigKey:{}", e, config.getNamespace(), config.getConfigKey());
        }
    }

    /**
     * delete zookeeper
     *
     * @param config
     */
    public static void delete(Config config) {
        // Removes the node and every child below it. An absent node is left alone, and errors are
        // only logged.
        String path = makeConfigPath(config);
        try {
            if (checkExists(path)) {
                curatorFramework.delete().deletingChildrenIfNeeded().forPath(path);
            }
        } catch (Exception e) {
            logger.error("delete from zookeeper error,ConfigNameSpace:{},ConfigKey:{}", e, config.getNamespace(), config.getConfigKey());
        }
    }

    /**
     * 根据名称空间（Namespace）和配置类型（ConfigType）获取配置
     *
     * @param namespace
     * @param types
     * @return
     */
    public static Map<String, Map<String, Object>> getConfig(String namespace, String... types) {
        // The result maps a type to a map of configKey to decoded value. The type and key come
        // from the deserialized Config, not from the node names.
        long startTime = System.currentTimeMillis();
        // A concurrent map, because pool threads put type maps into it.
        final Map<String, Map<String, Object>> cfgs = new ConcurrentHashMap<String, Map<String, Object>>();

        //线程池做个N次循环
        ExecutorService executorService = Executors.newFixedThreadPool(ThreadPoolSize);

        try {
            if (curatorFramework.getState() != CuratorFrameworkState.STARTED) {
                curatorFramework.start();
            }
            // Lists the type nodes under /namespace. A missing namespace throws NoNodeException,
            // which is caught below and leaves the map empty.
            List<String> children = curatorFramework.getChildren().forPath(PATH_SEPARATOR + namespace);
            if (CheckUtils.isEmpty(children)) {
                return cfgs;
            }
            List<String> configPaths = new ArrayList<String>();
            // With no types given, every type child is scanned. Otherwise only the requested types
            // that exist are scanned, so unknown types are skipped without error.
            if (CheckUtils.isEmpty(types)) {
                for (String type : children) {
                    List<String> keys = curatorFramework.getChildren().forPath(makePath(namespace, type));
                    // 获取到zookeeper等到节点的路径
                    for (String key : keys) {
                        configPaths.add(makePath(namespace, type, key));
                    }
                }
            } else {
                for (String type : types) {
                    if (children.contains(type)) {
                        List<String> keys = curatorFramework.getChildren().forPath(makePath(namespace, type));
                        for (String key : keys) {
                            configPaths.add(makePath(namespace, type, key));
                        }
                    }
                }
            }

            // Splits the paths into at most ThreadPoolSize chunks. For example, 23 paths give
            // subSize ceil(23/10)=3, so chunks start at 0, 3, …, 21 and the last one holds 2. With
            // no paths, subSize is 0 and the loop never runs.
            int subSize = (int) Math.ceil(configPaths.size() * 1.0 / ThreadPoolSize);
            for (int i = 0; i < configPaths.size(); i = i + subSize) {
                // The end index is clamped to the list size so the last chunk can be shorter.
                final List<String> subList = configPaths.subList(i, i + subSize > configPaths.size() ? configPaths.size() : i + subSize);
                if (CheckUtils.isEmpty(subList)) {
                    break;
                }
                // Each task loads its own chunk. putConfigMap catches its own errors, so one bad
                // node drops only that entry.
                executorService.submit(new Runnable() {
                    public void run() {
                        try {
                            for (String path : subList) {
                                putConfigMap(cfgs, path);
                            }
                        } catch (Exception e) {
                            logger.error("get config error", e);
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        } catch (KeeperException.NoNodeException noNodeException) {
            logger.warn("命名空间:{}不存在", namespace);
        } catch (Exception e) {
            logger.error("getConfig from zookeeper error", e);
        }

        try {
            // shutdown lets the submitted tasks finish, and awaitTermination with Long.MAX_VALUE
            // blocks until every chunk is done, so the map is fully filled before it is returned.
            executorService.shutdown();
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.error("executorService awaitTermination", e);
        }
        long endTime = System.currentTimeMillis();
        logger.info("use time: {}ms", endTime - startTime);
        return cfgs;
    }

    /**
     * 保存配置到Map
     */
    private static void putConfigMap(Map<String, Map<String, Object>> configs, String path) {
        try {
            // Reads the node, deserializes the stored Config and converts its value text through
            // ConfigUtil.XmlStrToObject, using the value type and value data type. Any failure is
            // logged and the entry is skipped.
            byte[] data = curatorFramework.getData().forPath(path);
            Config config = SerializeUtils.deserialize(data);
            Object configValue = ConfigUtil.XmlStrToObject(config.getValueType(), config.getValueDataType(), config.getValue());
            // The pool's threads fill the same type maps: one at a time, or two threads that both
            // find a type missing each put a new map and one loses the other's keys.
            synchronized (configs) {
                if (CheckUtils.isEmpty(configs.get(config.getType()))) {
                    Map<String, Object> configMap = new HashMap<String, Object>();
                    configMap.put(config.getConfigKey(), configValue);
                    configs.put(config.getType(), configMap);
                } else {
                    configs.get(config.getType()).put(config.getConfigKey(), configValue);
                }
            }
        } catch (Exception e) {
            logger.error("put config error", e);
        }
    }

    /**
     * zookeeper 中某个节点的监控
     *
     * @param watcher
     * @param <T>
     */
    public static <T> void watch(final Watcher<T> watcher) {
        // The TreeCache is rooted at namespace/type/key, built with the same "$" rule used when
        // writing.
        TreeCache treeCache = new TreeCache(curatorFramework, makeConfigPath(watcher.getNameSpace(), watcher.getConfigType(),
                watcher.getConfigKey()));
        TreeCacheListener listener = new TreeCacheListener() {
            public void childEvent(CuratorFramework client, TreeCacheEvent event) throws Exception {
                switch (event.getType()) {
                    // Added and changed nodes are both reported as UPDATE with the freshly decoded
                    // value. The cache's initial load of an existing node arrives as NODE_ADDED,
                    // so the watcher also gets the current value at start.
                    case NODE_ADDED:
                    case NODE_UPDATED: {
                        Config config = SerializeUtils.deserialize(event.getData().getData());

                        // Unchecked cast: a T that does not match the decoded type only fails
                        // where the watcher uses the value.
                        T data = (T) ConfigUtil.XmlStrToObject(config.getValueType(), config.getValueDataType(), config.getValue());
                        watcher.process(Watcher.EventType.UPDATE, data);
                        break;
                    }
                    case NODE_REMOVED: {
                        // 删除变化之后再获取，显然会抛出异常
                        Config config = null;
                        // For the "default" namespace no read is tried and the watcher gets null.
                        // For any other namespace the removed path is read again, and if that read
                        // fails the data stays null.
                        if (!watcher.getNameSpace().equals("default")) {
                            try {
                                config = SerializeUtils.deserialize(curatorFramework.getData().forPath(
                                        event.getData().getPath()));
                            } catch (Exception e) {
                                logger.warn("get default value error");
                            }
                        }
                        T data = config == null ? null : (T) ConfigUtil.XmlStrToObject(config.getValueType(), config.getValueDataType(),
                                config.getValue());
                        watcher.process(Watcher.EventType.DELETE, data);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        // Listening before the start, so the node's first event is not missed.
        treeCache.getListenable().addListener(listener);
        try {
            // A start failure is only logged; it is not thrown to the caller.
            treeCache.start();
        } catch (Exception e) {
            logger.error("watch TreeCache start error", e);
        }
    }

    /**
     * 获取 namespace 下的配置路径
     *
     * @param config
     * @return
     */
    static String makeConfigPath(Config config) {
        // Example: key "a/b" with namespace "ns" and type "t" gives "/ns/t/a$b". The key stays a
        // single node rather than becoming a subtree.
        String configKey = config.getConfigKey();
        if (configKey.contains(PATH_SEPARATOR)) {
            configKey = configKey.replace(PATH_SEPARATOR, PATH_TRANSFER);
        }
        return makePath(config.getNamespace(), config.getType(), configKey);
    }

    /**
     * 获取configKey相关的路径
     *
     * @param nameSpace
     * @param configType
     * @param configKey
     * @return
     */
    public static String makeConfigPath(String nameSpace, String configType, String configKey) {
        // Applies the same "$" rule as the Config overload, so watch finds nodes that write
        // created.
        if (configKey.contains(PATH_SEPARATOR)) {
            configKey = configKey.replace(PATH_SEPARATOR, PATH_TRANSFER);
        }
        return makePath(nameSpace, configType, configKey);
    }

    public static String makePath(String parent, String firstChild, String... children) {
        // ZKPaths joins the parts with single separators and adds a leading "/".
        return ZKPaths.makePath(parent, firstChild, children);
    }

    /**
     * 检查路径是否存在
     *
     * @param path
     * @return
     */
    public static boolean checkExists(String path) {
        // Returns false both when the node is absent and when the check fails, because getStat
        // returns null on error.
        if (null != getStat(path)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取路径对应的 stat
     *
     * @param path
     * @return 返回 Stat／null
     */
    public static Stat getStat(String path) {
        // Curator rejects paths without a leading "/". Paths are relative to the client's
        // namespace root, ZookeeperConfig.rootPath.
        if (!StringUtils.startsWith(path, PATH_SEPARATOR)) {
            path = PATH_SEPARATOR.concat(path);
        }
        try {
            // Curator returns null here when the node does not exist.
            return curatorFramework.checkExists().forPath(path);
        } catch (Exception e) {
            logger.error("getStat error", e);
            return null;
        }
    }

    /**
     * 获取该路径下的子节点
     *
     * @param path
     * @return
     */
    public static List<String> getChildren(String path) {
        if (!StringUtils.startsWith(path, PATH_SEPARATOR)) {
            path = PATH_SEPARATOR.concat(path);
        }
        try {
            return curatorFramework.getChildren().forPath(path);
        } catch (Exception e) {
            logger.error("getChildren error,path:{}", e, path);
            // On failure this returns an empty fixed-size list, which callers can iterate but not
            // add to.
            return Arrays.asList();
        }
    }

    /**
     * 将对象转化为字节数组
     *
     * @param config
     * @return
     */
    static byte[] getConfigBytes(Config config) {
        // A null config gives null bytes instead of a serialized value.
        return config == null ? null : SerializeUtils.serialize(config);
    }

    /**
     * 监听NODE
     *
     * @param path
     * @param callBack
     * @param checkExist 是否判断path存在
     */
    public static <T> T NodeWatch(final String path, final ConfigCallback<T> callBack, boolean checkExist) {
        CheckUtils.notEmpty(path, "path不能为空");
        // curatorFramework is null when ZookeeperFactory failed to build the client; the watch is
        // then skipped and null is returned.
        if (null == curatorFramework) {
            logger.warn("curatorFramework is null,can not watch path:{}", path);
            return null;
        }

        try {
            // With checkExist set, a missing node is created empty, with its parents, so the cache
            // has a node to follow. A create failure is only logged.
            if (checkExist && !checkExists(path)) {
                curatorFramework.create().creatingParentsIfNeeded().forPath(path);
            }
        } catch (Exception e) {
            logger.warn("create path:{} error", path);
        }

        final NodeCache nodeCache = new NodeCache(curatorFramework, path);
        try {
            // start(true) loads the node's data before returning, so getCurrentData below holds
            // the value at start. The listener added next receives later changes.
            nodeCache.start(true);
            nodeCache.getListenable().addListener(new NodeCacheListener() {
                public void nodeChanged() throws Exception {
                    // Reads the node again through getData instead of the cache. getData returns
                    // an empty array on a read failure, which the emptiness check keeps from
                    // reaching the callback.
                    byte[] data = getData(path);
                    if (null != callBack && !CheckUtils.isEmpty(data)) {
                        callBack.run(SerializeUtils.deserialize(data));
                    }
                }
            });
            // Returns the value as of start. If the node is missing, getCurrentData is null, and
            // the resulting exception is rethrown as a RuntimeException.
            return SerializeUtils.deserialize(nodeCache.getCurrentData().getData());
        } catch (Exception e) {
            logger.warn("NodeWatch error,path:{},cause by:{}", path, e.getMessage());
            throw new RuntimeException("NodeWatch error", e);
        }
    }

    public static <T> T NodeWatch(final String path, final ConfigCallback<T> callBack) {
        // Does not create a missing node, so watching an absent path ends in the RuntimeException
        // above.
        return NodeWatch(path, callBack, false);
    }

    /**
     * 读取节点的对象数据
     *
     * @param path 节点path, 如果起始不是/, 默认自动补上.
     * @return 读取失败时返回空 byte[]
     * @throws Exception
     */
    public static byte[] getData(String path) throws Exception {
        try {
            // A missing leading "/" is added, as in getStat.
            if (!StringUtils.startsWith(path, PATH_SEPARATOR)) {
                path = PATH_SEPARATOR.concat(path);
            }
            return curatorFramework.getData().forPath(path);
        } catch (Exception e) {
            logger.warn("read path:{} error,cause by:", path, e.getMessage());
            // Read failures do not propagate: callers get an empty array instead.
            return new byte[0];
        }
    }

    /**
     * 写入obj 到zookeeper根路径
     *
     * @param obj
     * @throws Exception
     */
    public static void setData(Object obj) throws Exception {
        // "/" here is the root of the client namespace, ZookeeperConfig.rootPath, not the
        // ZooKeeper root.
        setData(PATH_SEPARATOR, obj);

    }

    /**
     * 写入打给 path 对应的节点
     *
     * @throws Exception
     */
    public static void setData(String path, Object obj) throws Exception {
        // Same set-or-create pattern as write, using SerializeUtils on an arbitrary object.
        // Exceptions propagate to the caller.
        if (checkExists(path)) {
            curatorFramework.setData().forPath(path, SerializeUtils.serialize(obj));
        } else {
            // 创建路径，并初始化数据
            curatorFramework.create().creatingParentsIfNeeded().forPath(path, SerializeUtils.serialize(obj));
        }
    }

}
