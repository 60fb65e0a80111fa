/*
 * Reports heap and old- and permanent-generation usage ratios plus summed garbage-collection time
 * and count, read as managed attributes from the platform MBeans through a local JmxClient. Each
 * getter looks beans up by the fixed names the parallel collector uses ("PS Old Gen", "PS
 * MarkSweep", "PS Scavenge" and the rest), and no value is kept between calls. The three ratio
 * getters share one pattern: read a usage CompositeData, take its used and max entries, divide
 * them with MathUtils.divide and round the result with MathUtils.round.
 */
package com.calmeto.g3.utils.common.monitor.models.model;

import com.calmeto.g3.utils.common.MathUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.management.client.JmxClient;
import com.calmeto.g3.utils.management.client.LocalJmxClient;
import com.calmeto.g3.utils.management.core.annotation.ManagedAttribute;
import com.calmeto.g3.utils.management.core.annotation.ManagedBean;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.management.openmbean.CompositeData;

@ManagedBean(name = "com.calmeto.3g.management:type=YeepayAttribute,name=JVMModel")
public class JVMModel implements Serializable {
    private static final long serialVersionUID = 6732160053515664460L;

    private static final Logger logger = LoggerFactory.getLogger(JVMModel.class);

    /**
     * Single client shared by all getters of this bean.
     */
    private JmxClient jmxClient = new LocalJmxClient();

    /**
     * 获取虚拟机堆内存使用率
     *
     */
    @ManagedAttribute
    public BigDecimal getJvmMemoryUsedRatio() {
        // Heap usage comes back as a CompositeData with used and max entries in bytes; a null
        // result ends in null instead of a ratio.
        Object usage = jmxClient.getAttribute("java.lang:type=Memory", "HeapMemoryUsage");

        if (usage != null) {
            CompositeData compositeData = (CompositeData) usage;
            long usedMemory = (Long) compositeData.get("used");
            long maxMemory = (Long) compositeData.get("max");
            return MathUtils.round(new BigDecimal(MathUtils.divide(usedMemory, maxMemory)));
        } else {
            return null;
        }
    }

    /**
     * 获取老年代(PS Old Gen)内存使用率
     *
     */
    @ManagedAttribute
    public BigDecimal getJvmPSOldGenUsedRatio() {
        // Only a JVM running the parallel collector has a pool with this name; for any other
        // result that is null, the method returns null.
        Object usage = jmxClient.getAttribute("java.lang:type=MemoryPool,name=PS Old Gen", "Usage");

        if (usage != null) {
            CompositeData compositeData = (CompositeData) usage;
            long usedMemory = (Long) compositeData.get("used");
            long maxMemory = (Long) compositeData.get("max");
            return MathUtils.round(new BigDecimal(MathUtils.divide(usedMemory, maxMemory)));
        } else {
            return null;
        }
    }

    /**
     * 获取PSPermGen区内存使用率
     *
     */
    @ManagedAttribute
    public BigDecimal getJvmPSPermGenUsedRatio() {
        // Same calculation as the heap ratio, but for the pool named "PS Perm Gen".
        Object usage = jmxClient.getAttribute("java.lang:type=MemoryPool,name=PS Perm Gen", "Usage");

        if (usage != null) {
            CompositeData compositeData = (CompositeData) usage;
            long usedMemory = (Long) compositeData.get("used");
            long maxMemory = (Long) compositeData.get("max");
            return MathUtils.round(new BigDecimal(MathUtils.divide(usedMemory, maxMemory)));
        } else {
            return null;
        }
    }

    /**
     * 获取GC总耗时
     *
     * @return
     */
    @ManagedAttribute
    public long getJvmGCTotalTime() {
        Object markSweep = jmxClient.getAttribute("java.lang:type=GarbageCollector,name=PS MarkSweep", "CollectionTime");

        Object scavenge = jmxClient.getAttribute("java.lang:type=GarbageCollector,name=PS Scavenge", "CollectionTime");
        // Sums the milliseconds both parallel collectors report; unboxing throws
        // NullPointerException to the caller if either value comes back null.
        return (Long) markSweep + (Long) scavenge;
    }

    /**
     * 获取GC总次数
     *
     * @return
     */
    @ManagedAttribute
    public long getJvmGCTotalCount() {

        Object markSweep = jmxClient.getAttribute("java.lang:type=GarbageCollector,name=PS MarkSweep", "CollectionCount");

        Object scavenge = jmxClient.getAttribute("java.lang:type=GarbageCollector,name=PS Scavenge", "CollectionCount");
        // Adds the collection counts of the two collectors, with the same unboxing behaviour on a
        // null value as the total time.
        return (Long) markSweep + (Long) scavenge;
    }

}
