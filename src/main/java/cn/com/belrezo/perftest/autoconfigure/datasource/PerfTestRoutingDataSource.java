package cn.com.belrezo.perftest.autoconfigure.datasource;

import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 压测路由数据源：压测流量走影子库，其余走原数据源
 */
public abstract class PerfTestRoutingDataSource extends AbstractRoutingDataSource {

    /**
     * 配置变更时由DuibaPerftestAutoConfiguration调用
     */
    public abstract void onEnvironmentChange(EnvironmentChangeEvent event);
}
