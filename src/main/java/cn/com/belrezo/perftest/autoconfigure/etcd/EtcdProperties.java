/*
 * Bound from the duiba.cloud.etcd properties; uris defaults to an empty list, so an absent
 * property yields an empty list rather than null.
 */
package cn.com.belrezo.perftest.autoconfigure.etcd;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * etcd配置
 */
@ConfigurationProperties(prefix = "duiba.cloud.etcd")
public class EtcdProperties {

    /**
     * etcd的http地址列表，如 http://localhost:2379
     */
    private List<String> uris = new ArrayList<>();

    public List<String> getUris() {
        return uris;
    }

    public void setUris(List<String> uris) {
        this.uris = uris;
    }
}
