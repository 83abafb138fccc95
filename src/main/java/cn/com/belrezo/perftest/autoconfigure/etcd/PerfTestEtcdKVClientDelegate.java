package cn.com.belrezo.perftest.autoconfigure.etcd;

import java.util.Map;

/**
 * 压测平台etcd key-value client delegate
 *
 */
public interface PerfTestEtcdKVClientDelegate {
    /**
     * put
     *
     * @param key
     * @param value
     */
    void put(String key, String value);

    /**
     * get
     *
     * @param key
     * @return
     */
    String get(String key);

    /**
     * get with key prefix
     *
     * @param keyPrefix
     * @return
     */
    Map<String, String> getWithPrefix(String keyPrefix);

    /**
     * delete
     *
     * @param key
     */
    void delete(String key);

    /**
     * @param keyPrefix
     */
    void deleteWithPrefix(String keyPrefix);
}
