/*
 * Low-level DingTalk client. getAccessToken exchanges the app key and secret for a token on each
 * call, oapi posts JSON to the old-style endpoints with the token in the URL, and api sends any
 * verb to the new-style endpoints with the token in a header. All three go through UtilMc.request,
 * so error codes surface as McException.
 */
package com.syvono.service.dingtalk;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.Method;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMc;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @Description 钉钉接口：凭证与请求
 **/

@Component
public class DDClient {

    @Value("${dingtalk.app-key}")
    private String appKey;

    @Value("${dingtalk.app-secret}")
    private String appSecret;

    @Value("${dingtalk.oapi-url}")
    private String oapiUrl;

    @Value("${dingtalk.api-url}")
    private String apiUrl;

    public String getAccessToken() {
        // No caching: each call makes its own token request.
        return UtilMc.request(HttpRequest.get(oapiUrl + "/gettoken?appkey=" + appKey + "&appsecret=" + appSecret))
                .getString("access_token");
    }

    /**
     * 旧版服务端接口，access_token 放在地址上
     */
    public JSONObject oapi(String token, String path, Map body) {
        // Every call here is a POST with the body serialised by fastjson.
        return UtilMc.request(HttpRequest.post(oapiUrl + path + "?access_token=" + token).body(JSON.toJSONString(body)));
    }

    /**
     * 新版服务端接口，access_token 放在请求头
     */
    public JSONObject api(String token, Method method, String path, Map body) {
        HttpRequest request = HttpRequest.of(apiUrl + path).method(method).header("x-acs-dingtalk-access-token", token);
        // A null body sends the request without one, as the GET calls in YDClient and
        // DDClient_Workflow do.
        return UtilMc.request(body == null ? request : request.body(JSON.toJSONString(body)));
    }
}
