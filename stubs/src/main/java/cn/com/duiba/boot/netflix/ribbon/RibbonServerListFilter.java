// Stand-in for the maker's own library (no registry serves it): the interface its ribbon support
// calls on each filter bean to narrow a service's server list.
package cn.com.duiba.boot.netflix.ribbon;

import com.netflix.loadbalancer.Server;

import java.util.List;

public interface RibbonServerListFilter {

    List<Server> filter(List<Server> serverList, Object key);
}
