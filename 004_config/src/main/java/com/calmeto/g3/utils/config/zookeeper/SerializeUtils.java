/*
 * Converts node data to and from bytes with standard Java object streams, so every stored object
 * and everything it references must be Serializable. I/O and missing-class failures are rethrown
 * as RuntimeException with the cause kept.
 */
package com.calmeto.g3.utils.config.zookeeper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * zookeeper 节点数据的序列化 (java 序列化)
 *
 */
public class SerializeUtils {

    /**
     * 将对象转化为字节数组
     *
     * @param obj
     * @return
     */
    public static byte[] serialize(Object obj) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            // Closing before toByteArray flushes the object stream's buffered data, so the
            // returned bytes are complete.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("serialize error", e);
        }
    }

    /**
     * 将字节数组转化为对象, 空节点 (无数据) 返回 null
     *
     * @param bytes
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] bytes) {
        // A node with no data has no bytes, so null or zero length means no object instead of a
        // stream error.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                // The cast is unchecked, so a wrong T shows up only where the caller uses the
                // result.
                return (T) in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("deserialize error", e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("deserialize error", e);
        }
    }
}
