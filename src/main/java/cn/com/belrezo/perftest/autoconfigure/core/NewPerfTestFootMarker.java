/*
 * Records in etcd which applications, databases and Redis endpoints take part in the current
 * perf-test scene, and reads or clears those records per scene. markApp, markDb and markRedis
 * build a key under /perftest/{sceneId}/ and pass it to mark. mark fills in the scene id from the
 * environment and writes the value "default" only when neither the local 30-second cache nor etcd
 * already holds the key. A per-key AtomicBoolean from a second cache keeps concurrent callers on
 * one key from writing together, and init publishes the instance to PerfTestFootMarkerHolder for
 * static access.
 */
package cn.com.belrezo.perftest.autoconfigure.core;

import cn.com.belrezo.perftest.autoconfigure.core.utils.PerfTestUtils;
import cn.com.belrezo.perftest.autoconfigure.etcd.PerfTestEtcdKVClientDelegate;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * 压测痕迹标记(新版）
 */
public class NewPerfTestFootMarker {
    private static final Logger LOGGER = LoggerFactory.getLogger(NewPerfTestFootMarker.class);

    /**
     * Every key of a scene starts with this prefix, which removeMark and getMarks use for a prefix
     * delete or read.
     */
    private static final String PERF_TEST_PREFIX = "/perftest/{sceneId}/";
    private static final String PERF_TEST_APPS_FOOT_KEY = "/perftest/{sceneId}/apps/{appName}";
    private static final String PERF_TEST_DB_FOOT_KEY = "/perftest/{sceneId}/dbUrl/{url}";
    private static final String PERF_TEST_REDIS_FOOT_KEY = "/perftest/{sceneId}/redisUrl/{url}";
    private static final String SCENE_ID_PLACEHOLDER = "{sceneId}";
    private static final String APP_NAME_PLACEHOLDER = "{appName}";
    private static final String URL_PLACEHOLDER = "{url}";

    /**
     * Only the key's presence matters; readers check the value just for being non-blank.
     */
    private static final String PERF_TEST_FOOT_VALUE = "default";

    @Value("${spring.application.name}")
    private String currentAppName;

    private final PerfTestEtcdKVClientDelegate perfTestEtcdKVClientDelegate;
    /**
     * Per-key guard flags, created false on first use; an entry expires five minutes after it is
     * written, and at most 100 keys are held.
     */
    private final LoadingCache<String, AtomicBoolean> puttingFlagCache;
    /**
     * Local record of keys known to be in etcd, kept 30 seconds so repeated marks skip etcd.
     * removeMark clears only etcd, so a removed mark is written again only after its local entry
     * expires.
     */
    private final Cache<String, String> perfTestFootMarkerCache;

    @PostConstruct
    public void init() {
        PerfTestFootMarkerHolder._setNewPerfTestFootMarker(this);
    }

    private AtomicBoolean getPuttingFlag(String key) {
        return puttingFlagCache.get(key);
    }

    private String getCache(String key) {
        String value = null;
        try {
            // Caffeine runs the loader only on a miss. When etcd returns null nothing is cached
            // and null comes back, so the caller writes the key; a failure is logged and also
            // yields null.
            value = perfTestFootMarkerCache.get(key, cacheKey -> perfTestEtcdKVClientDelegate.get(key));
        } catch (Exception e) {
            LOGGER.error("获取压测足迹异常，key={}", key, e);
        }
        return value;
    }

    private void putCache(String key, String value) {
        // etcd is written before the local cache, so a failed write leaves no cached entry and a
        // later mark retries.
        try {
            perfTestEtcdKVClientDelegate.put(key, value);
            perfTestFootMarkerCache.put(key, value);
        } catch (Exception e) {
            LOGGER.error("存储压测足迹异常，key={}", key, e);
        }
    }

    public NewPerfTestFootMarker(PerfTestEtcdKVClientDelegate perfTestEtcdKVClientDelegate) {
        this.puttingFlagCache = Caffeine.newBuilder()
                .expireAfterWrite(5, TimeUnit.MINUTES)
                .initialCapacity(5)
                .maximumSize(100)
                .build(key -> new AtomicBoolean(false));

        this.perfTestFootMarkerCache = Caffeine.newBuilder()
                .expireAfterWrite(30, TimeUnit.SECONDS)
                .initialCapacity(5)
                .maximumSize(100)
                .build();

        this.perfTestEtcdKVClientDelegate = perfTestEtcdKVClientDelegate;
    }

    private void mark(String halfKey) {
        String sceneId = PerfTestUtils.getSceneId();
        if (sceneId == null) {
            return;
        }

        // Example: with scene id s1, /perftest/{sceneId}/apps/order becomes
        // /perftest/s1/apps/order.
        String key = halfKey.replace(SCENE_ID_PLACEHOLDER, sceneId);
        String value = perfTestFootMarkerCache.getIfPresent(key);
        if (StringUtils.isNotBlank(value)) {
            return;
        }

        AtomicBoolean putting = getPuttingFlag(key);
        if (putting == null) {
            LOGGER.warn("getPuttingFlag error, key={}", key);
            return;
        }

        // Only the thread that flips the flag checks and writes; others return at once without
        // waiting. The finally block reopens the flag even when the write fails.
        if (putting.compareAndSet(false, true)) {
            try {
                // Re-checks through etcd, since another process or an earlier flag holder may
                // already have written the key.
                value = getCache(key);
                if (StringUtils.isBlank(value)) {
                    value = PERF_TEST_FOOT_VALUE;
                    putCache(key, value);
                }
            } finally {
                putting.set(false);
            }
        }
    }

    public void markApp() {
        if (!PerfTestUtils.isPerfTestEnv()) {
            return;
        }
        if (StringUtils.isBlank(currentAppName)) {
            return;
        }
        // The app name is substituted here and the scene id later, inside mark.
        mark(PERF_TEST_APPS_FOOT_KEY.replace(APP_NAME_PLACEHOLDER, currentAppName));
    }

    public void markDb(String url) {
        if (!PerfTestUtils.isPerfTestEnv()) {
            return;
        }
        if (StringUtils.isBlank(url)) {
            return;
        }
        mark(PERF_TEST_DB_FOOT_KEY.replace(URL_PLACEHOLDER, url));
    }

    public void markRedis(String url) {
        if (!PerfTestUtils.isPerfTestEnv()) {
            return;
        }
        if (StringUtils.isBlank(url)) {
            return;
        }
        mark(PERF_TEST_REDIS_FOOT_KEY.replace(URL_PLACEHOLDER, url));
    }

    /**
     * Takes the scene id as an argument rather than from the environment, deletes every key under
     * its prefix in etcd, and logs instead of throwing on failure.
     */
    public void removeMark(String sceneId) {
        if (StringUtils.isBlank(sceneId)) {
            return;
        }

        try {
            String prefix = PERF_TEST_PREFIX.replace(SCENE_ID_PLACEHOLDER, sceneId);
            perfTestEtcdKVClientDelegate.deleteWithPrefix(prefix);
        } catch (Exception e) {
            LOGGER.error("清除etcd场景压测足迹异常，sceneId={}", sceneId, e);
        }
    }

    /**
     * Returns what the delegate reads under the scene prefix; a blank id or any failure gives an
     * empty map.
     */
    public Map<String, String> getMarks(String sceneId) {
        if (StringUtils.isBlank(sceneId)) {
            return Collections.emptyMap();
        }

        try {
            String prefix = PERF_TEST_PREFIX.replace(SCENE_ID_PLACEHOLDER, sceneId);
            return perfTestEtcdKVClientDelegate.getWithPrefix(prefix);
        } catch (Exception e) {
            LOGGER.error("获取etcd场景压测足迹异常，sceneId={}", sceneId, e);
        }

        return Collections.emptyMap();
    }

}
