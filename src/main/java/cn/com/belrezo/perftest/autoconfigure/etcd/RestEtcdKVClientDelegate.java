/*
 * Implements the etcd key-value delegate over etcd's JSON HTTP gateway, using a RestTemplate with
 * 5-second connect and read timeouts. The constructor probes the endpoints once to choose the API
 * path prefix. Each operation then Base64-encodes its key and value into a JSON body and sends it
 * through postForObject, which picks a random endpoint for each attempt and retries failures.
 * Prefix reads and deletes add a range_end from prefixEndOf so that one request covers the whole
 * prefix.
 */
package cn.com.belrezo.perftest.autoconfigure.etcd;

import cn.com.duiba.wolf.utils.SecurityUtils;
import cn.com.belrezo.perftest.autoconfigure.etcd.exception.EtcdOperationException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class RestEtcdKVClientDelegate implements PerfTestEtcdKVClientDelegate {
    private static final Logger logger = LoggerFactory.getLogger(RestEtcdKVClientDelegate.class);
    private RestTemplate restTemplate;
    private String[] etcdUris;

    /**
     * The constructor's probe overwrites this, so a constructed instance always holds the version
     * that answered first.
     */
    private String curApiVersion = "/v3alpha";
    /**
     * This is the probe order: the first version here that returns HTTP 200 on any endpoint is the
     * one used.
     */
    private static final String[] API_VERSIONS = new String[]{
        "/v3", "/v3alpha", "/v3beta"
    };

    //最大重试次数
    private static final int MAX_RETRY_TIMES = 2;

    /**
     * Tries each API version against each URI, version by version, with a fixed range request, and
     * the first 200 response sets curApiVersion and returns. Non-200 responses and exceptions,
     * which are logged at info, move on to the next pair. If every pair fails, construction throws
     * IllegalStateException. Null or empty URIs are rejected before any request is made.
     */
    public RestEtcdKVClientDelegate(String... etcdUris) {

        this.restTemplate = new RestTemplateBuilder().setConnectTimeout(5000).setReadTimeout(5000).build();
        this.etcdUris = etcdUris;
        if (etcdUris == null || etcdUris.length == 0) {
            throw new IllegalArgumentException("etcdUris must not be empty");
        }

        for (String apiVersion : API_VERSIONS) {
            for (String etcdUri : etcdUris) {
                try {
                    ResponseEntity<String> resp = restTemplate.postForEntity(etcdUri + apiVersion + "/kv/range",
                        "{\"key\": \"Zm9v\"}", String.class);
                    if (resp.getStatusCodeValue() != HttpStatus.OK.value()) {
                        continue;
                    }
                    this.curApiVersion = apiVersion;
                    return;
                } catch (Throwable e) {
                    logger.info("", e);
                }
            }
        }
        throw new IllegalStateException("无法探测etcd的http api版本号, etcdUris: " + Arrays.toString(etcdUris));
    }

    @Override
    public void put(String key, String value) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", SecurityUtils.encode2StringByBase64(key.getBytes()));
        jsonObject.put("value", SecurityUtils.encode2StringByBase64(value.getBytes()));
        postForObject("/kv/put", jsonObject);
    }

    /**
     * Makes at most MAX_RETRY_TIMES + 1 attempts, which is 3 now, each on a randomly chosen URI,
     * so a retry can hit the same endpoint again. A response with an "error" field is thrown
     * inside the try and is retried like a transport failure. Example: the first two failures are
     * logged as retry 1/2 and 2/2, and the third is rethrown as an EtcdOperationException wrapping
     * its cause.
     */
    private JSONObject postForObject(String path, JSONObject jsonBody) {

        for (int i = 0; i <= MAX_RETRY_TIMES;) {
            try {
                String uri = etcdUris[RandomUtils.nextInt(0, etcdUris.length)];
                String result = restTemplate.postForObject(uri + curApiVersion + path, jsonBody.toString(), String.class);
                JSONObject resultJson = JSON.parseObject(result);
                if (resultJson.containsKey("error")) {
                    throw new EtcdOperationException("操作etcd时发生错误, 错误响应：" + result);
                }
                return resultJson;
            } catch (Throwable e) {
                if (i < MAX_RETRY_TIMES) {
                    logger.warn("操作etcd时发生错误，将自动重试,第{}/{}次重试", i+1, MAX_RETRY_TIMES, e);
                    i++;
                    continue;
                }
                throw new EtcdOperationException("操作etcd重试" + MAX_RETRY_TIMES + "次后仍然失败", e);
            }
        }
        throw new EtcdOperationException("[NOTIFYME]操作etcd时发生错误, 不应该运行到这里");
    }

    @Override
    public String get(String key) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", SecurityUtils.encode2StringByBase64(key.getBytes()));
        JSONObject resultJson = postForObject("/kv/range", jsonObject);

        // A missing or empty kvs array means the key is absent, and this returns null rather than
        // an empty string.
        JSONArray arr = resultJson.getJSONArray("kvs");
        if (arr == null || arr.isEmpty()) {
            return null;
        }
        JSONObject obj = arr.getJSONObject(0);
        // Only the first entry is read. A missing value field is passed on as an empty string
        // before Base64 decoding.
        return new String(SecurityUtils.decodeBase64(StringUtils.defaultString(obj.getString("value"))), StandardCharsets.UTF_8);
    }

    @Override
    public Map<String, String> getWithPrefix(String prefix) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", SecurityUtils.encode2StringByBase64(prefix.getBytes()));

        // With range_end, etcd returns every key from the prefix up to, but not including, the
        // computed end key.
        jsonObject.put("range_end", SecurityUtils.encode2StringByBase64(prefixEndOf(prefix.getBytes())));
        JSONObject resultJson = postForObject("/kv/range", jsonObject);

        JSONArray arr = resultJson.getJSONArray("kvs");
        // LinkedHashMap keeps the response order. When nothing matches, this returns an empty map,
        // never null.
        Map<String, String> map = new LinkedHashMap<>();
        if (arr == null || arr.isEmpty()) {
            return map;
        }
        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            String key = new String(SecurityUtils.decodeBase64(obj.getString("key")), StandardCharsets.UTF_8);
            String value = new String(SecurityUtils.decodeBase64(StringUtils.defaultString(obj.getString("value"))), StandardCharsets.UTF_8);
            map.put(key, value);
        }
        return map;
    }


    @Override
    public void delete(String key) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", SecurityUtils.encode2StringByBase64(key.getBytes()));
        // With no range_end, only the exact key is deleted.
        postForObject("/kv/deleterange", jsonObject);
    }

    @Override
    public void deleteWithPrefix(String prefix) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", SecurityUtils.encode2StringByBase64(prefix.getBytes()));
        jsonObject.put("range_end", SecurityUtils.encode2StringByBase64(prefixEndOf(prefix.getBytes())));
        postForObject("/kv/deleterange", jsonObject);
    }

    /**
     * Copies the prefix, increments its last byte and cuts the copy off after that byte, leaving
     * the caller's array unchanged. Example: the bytes 'a','b' become 'a','c', so the range
     * ['ab','ac') covers every key that starts with "ab". An empty prefix skips the loop and
     * yields a single zero byte.
     */
    private final byte[] prefixEndOf(byte[] prefix) {
        final byte[] endKey = prefix.clone();
        for (int i = endKey.length - 1; i >= 0; i--) {
            if (endKey[i] < 0xff) {
                endKey[i] = (byte) (endKey[i] + 1);
                return Arrays.copyOf(endKey, i + 1);
            }
        }
        return new byte[]{0};
    }
}
