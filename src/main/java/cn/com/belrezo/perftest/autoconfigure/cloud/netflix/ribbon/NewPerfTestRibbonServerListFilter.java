/*
 * Ribbon server-list filter that routes calls by perf-test scene. It prefers servers whose
 * scene-id metadata equals the caller's and falls back to servers without a scene id. It refuses
 * to route a perf-test caller to an app that is not listed as unsupported.
 */
package cn.com.belrezo.perftest.autoconfigure.cloud.netflix.ribbon;

import cn.com.duiba.boot.netflix.ribbon.RibbonServerListFilter;
import cn.com.belrezo.perftest.autoconfigure.core.UnsupportedAppsHolder;
import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;

import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;

@Order(0)
public class NewPerfTestRibbonServerListFilter implements RibbonServerListFilter {

    @Override
    public List<Server> filter(List<Server> serverList, Object key) {
        if (serverList.isEmpty()) {
            return serverList;
        }
        // A single server without Eureka instance info makes the whole list pass through
        // unfiltered.
        for (Server s : serverList) {
            if (!(s instanceof DiscoveryEnabledServer)) {
                return serverList;
            }
        }

        String currentSceneId = PerfTestUtils.getSceneId();
        String targetAppName = null;
        List<Server> testList = new ArrayList<>(serverList.size()), prodList = new ArrayList<>(serverList.size());
        for (Server server : serverList) {
            DiscoveryEnabledServer des = (DiscoveryEnabledServer) server;
            String targetSceneId = des.getInstanceInfo().getMetadata().get("duiba.new.perf.scene.id");
            // The app name comes from the first server only, lowercased, and is used in the
            // fallback check and the error message.
            if (StringUtils.isBlank(targetAppName)){
                targetAppName = server.getMetaInfo().getAppName().toLowerCase();
            }
            if (sceneIdEquals(currentSceneId, targetSceneId)) {
                testList.add(server);
            }
            // A server carrying some other scene id lands in neither list.
            if (StringUtils.isBlank(targetSceneId)) {
                prodList.add(server);
            }
        }

        if (CollectionUtils.isNotEmpty(testList)) {
            return testList;
        }
        // Example: the caller is in scene s1 and the servers have s2 and no scene id. testList is
        // empty, so this throws unless the target app is unsupported; in that case the unlabeled
        // server is returned.
        if (StringUtils.isNotBlank(currentSceneId) && !UnsupportedAppsHolder.isUnsupportedApp(targetAppName)) {
            throw new IllegalStateException("当前机器是压测机器，但是找不到相同场景id的压测机器。"
                    + "并且目标应用：" + targetAppName + " 不在【unsupportApps】中，流程无法继续往下调用");
        }
        // If no server is unlabeled, for instance when every server is in another scene, the
        // original list is returned.
        return CollectionUtils.isNotEmpty(prodList) ? prodList : serverList;
    }

    private boolean sceneIdEquals(String currentSceneId, String targetSceneId) {
        // Null on either side never matches, so a caller without a scene id never fills testList.
        if (currentSceneId == null || targetSceneId == null) {
            return false;
        }
        return currentSceneId.equals(targetSceneId);
    }

}
