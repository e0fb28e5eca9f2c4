/*
 * Shared helpers for the HTTP clients. request runs a hutool request, parses the body as JSON and
 * turns any error signal into McException. allPages calls a page-number function until the rows
 * run out, and distinctByKey builds a stream filter. DDClient and FXKClient send their calls
 * through request.
 */
package com.syvono.Util;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.server.common.McException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

/**
 * @Description 通用工具
 **/

public class UtilMc {

    /**
     * 按key去重，保留首次出现的元素
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // The seen set is held by the returned predicate, so each predicate is stateful; use it
        // for one sequential stream, because HashSet is not thread-safe.
        Set<Object> seen = new HashSet<>();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * 发送请求并解析应答，接口报错时抛出McException(接口的错误信息)
     */
    public static JSONObject request(HttpRequest request) {
        HttpResponse response = request.execute();
        // An empty body parses to null, so an empty JSONObject is used instead to let the error
        // checks below run.
        JSONObject json = JSON.parseObject(response.body());
        if (json == null) {
            json = new JSONObject();
        }
        // Three error forms are checked in order. A status of 400 or above uses message, or "HTTP
        // 404" if message is absent. A nonzero errcode uses errmsg, and a nonzero errorCode uses
        // errorMessage. Missing codes read as 0.
        String error = response.getStatus() >= 400 ? String.valueOf(json.getOrDefault("message", "HTTP " + response.getStatus()))
                : json.getIntValue("errcode") != 0 ? json.getString("errmsg")
                : json.getIntValue("errorCode") != 0 ? json.getString("errorMessage") : null;
        McException.assertAccessException(error != null, error);
        return json;
    }

    /**
     * 从第1页起逐页查询，取满totalCount或遇到空页为止
     */
    public static List<Map> allPages(IntFunction<? extends JSONObject> pager, String listKey) {
        List<Map> list = new ArrayList<>();
        for (int page = 1; ; page++) {
            JSONObject json = pager.apply(page);
            List<Map> rows = (List) json.getJSONArray(listKey);
            list.addAll(rows);
            // Paging stops on an empty page or when the collected count reaches totalCount. With
            // totalCount 250 and 100-row pages, it ends after page 3 with 250 rows. A missing
            // totalCount reads as 0, so then only page 1 is fetched.
            if (rows.isEmpty() || list.size() >= json.getLongValue("totalCount")) {
                return list;
            }
        }
    }
}
