/*
 * Binds the duiba.perftest properties and, once initialised, hands unsupportApps to
 * UnsupportedAppsHolder so static code can query it without the bean.
 */
package cn.com.belrezo.perftest.autoconfigure.core;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 压测配置
 */
@ConfigurationProperties(prefix = "duiba.perftest")
public class PerfTestProperties {

    /**
     * 不支持压测的应用名，压测流量找不到同场景机器时可以回落到这些应用的生产机器
     */
    private Set<String> unsupportApps = new HashSet<>();

    @PostConstruct
    public void init() {
        // The holder keeps this same set instance, not a copy.
        UnsupportedAppsHolder._setUnsupportApps(unsupportApps);
    }

    public Set<String> getUnsupportApps() {
        return unsupportApps;
    }

    public void setUnsupportApps(Set<String> unsupportApps) {
        this.unsupportApps = unsupportApps;
    }
}
