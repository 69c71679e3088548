package com.melnetec.executor.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 重试任务最终失败处理类
 *
 */
public class RetryFailUtil {

    private final static Logger log = LoggerFactory.getLogger(RetryFailUtil.class);

    private static final String FEISHU_ALERT_URL = "https://open.feishu.cn/open-apis/bot/hook/";

    /**
     * JVM system property, read at each call, that points the alert at another webhook address.
     */
    private static final String ALERT_URL_PROPERTY = "executor.notify.url";

    /**
     * Posts a JSON body with "title" and "text" to the hook URL (-Dexecutor.notify.url, else the
     * default address) ending in messageToken; only
     * IOException is caught and logged, so other runtime failures reach the caller.
     */
    public static void retryFailAlert(String message, String messageToken) {
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            Map<String, String> messageMap = new HashMap<>(2);
            messageMap.put("title", "异步执行重试失败告警");
            messageMap.put("text", message);
            HttpPost httpPost = new HttpPost(System.getProperty(ALERT_URL_PROPERTY, FEISHU_ALERT_URL) + messageToken);
            BasicResponseHandler handler = new BasicResponseHandler();
            StringEntity entity = new StringEntity(JSON.toJSONString(messageMap), "utf-8");
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");
            httpPost.setEntity(entity);
            // BasicResponseHandler throws on a non-2xx status, which surfaces as an IOException
            // and is logged.
            httpClient.execute(httpPost, handler);
        } catch (IOException e) {
            log.error("通知告警失败"
                + "message:{},messageToken:{}", message, messageToken, e);
        }
    }
}
