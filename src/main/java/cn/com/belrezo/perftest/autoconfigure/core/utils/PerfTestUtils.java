/*
 * Reads the scene-id environment variable once at class load, trimmed to null when blank. A
 * non-null value marks a perf-test environment and supplies the scene id used in mark keys.
 */
package cn.com.belrezo.perftest.autoconfigure.core.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 压测相关工具类
 */
public class PerfTestUtils {

    private static final String PERF_TEST_SCENE_ID_IN_ENV = StringUtils.trimToNull(System.getenv("DUIBA_NEW_PERF_SCENE_ID"));

    private PerfTestUtils() {
    }

    /**
     * 当前是机器环境是否为压测环境
     */
    public static boolean isPerfTestEnv() {
        return StringUtils.isNotBlank(PERF_TEST_SCENE_ID_IN_ENV);
    }

    /**
     * 压测机器环境中的场景ID
     */
    public static String getSceneId() {
        return PERF_TEST_SCENE_ID_IN_ENV;
    }

}
