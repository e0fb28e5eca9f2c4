/*
 * Calls the yida form endpoints through DDClient.api, and every method first fetches a new access
 * token. Bodies are the configured app credentials merged with the non-null YDParam fields. Form
 * searches put paging in the body and process searches put it in the query string, while sub-table
 * queries send everything as query parameters. Results are wrapped in Result so callers can read
 * totalCount, which UtilMc.allPages also uses to stop paging.
 */
package com.syvono.service.aliwork;

import cn.hutool.http.HttpUtil;
import cn.hutool.http.Method;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.dingtalk.DDClient;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @Description 宜搭接口（钉钉新版服务端接口）
 **/

@Component
public class YDClient {

    /**
     * Sent in every body, and also used as the last path segment of the sub-table endpoint.
     */
    @Value("${yida.app-type}")
    private String appType;

    @Value("${yida.system-token}")
    private String systemToken;

    @Value("${yida.user-id}")
    private String userId;

    @Autowired
    private DDClient ddClient;

    /**
     * 查询第一页
     */
    public Result queryData(YDParam param, YDConf.FORM_QUERY query) {
        return queryData(param, query, 1);
    }

    public Result queryData(YDParam param, YDConf.FORM_QUERY query, int pageNumber) {
        Map body = body(param);
        String path = query.path;
        // The two search endpoints take paging differently: form search reads currentPage and
        // pageSize from the body, and process search reads pageNumber and pageSize from the query
        // string. Both use 100 rows.
        if (query == YDConf.FORM_QUERY.retrieve_search_form) {
            body.putAll(UtilMap.map("currentPage, pageSize", pageNumber, 100));
        } else {
            path += "?pageNumber=" + pageNumber + "&pageSize=100";
        }
        return new Result(ddClient.api(ddClient.getAccessToken(), Method.POST, path, body));
    }

    /**
     * 查询子表数据，每页最多50条
     */
    public Result queryDetails(YDParam param, int pageNumber) {
        // Credentials and paging all go in the query string, because this GET has no body; with
        // pageSize 50, page 3 covers rows 101 to 150.
        Map query = UtilMap.map("formUuid, formInstanceId, tableFieldId, systemToken, userId, pageNumber, pageSize",
                param.getFormUuid(), param.getFormInstanceId(), param.getTableFieldId(), systemToken, userId, pageNumber, 50);
        return new Result(ddClient.api(ddClient.getAccessToken(), Method.GET,
                "/v1.0/yida/forms/innerTables/" + appType + "?" + HttpUtil.toParams(query), null));
    }

    public void operateData(YDParam param, YDConf.FORM_OPERATION operation) {
        Map body = body(param);
        if (operation == YDConf.FORM_OPERATION.update) {
            // The update endpoint takes the form data under updateFormDataJson, so the key is
            // renamed before sending; start and create keep formDataJson.
            body.put("updateFormDataJson", body.remove("formDataJson"));
        }
        // The response is discarded, but error answers still throw McException inside
        // UtilMc.request.
        ddClient.api(ddClient.getAccessToken(), Method.valueOf(operation.method), operation.path, body);
    }

    /**
     * 应用凭证加上参数中非空的字段，参数中的userId优先
     */
    private Map body(YDParam param) {
        // putAll overwrites, so any non-null YDParam field replaces the configured value, userId
        // included; null fields are not serialised and keep the defaults.
        Map body = UtilMap.map("appType, systemToken, userId", appType, systemToken, userId);
        body.putAll(JSON.parseObject(JSON.toJSONString(param)));
        return body;
    }

    /**
     * 分页查询结果
     */
    public static class Result extends JSONObject {

        Result(JSONObject json) {
            super(json);
        }

        /**
         * A missing totalCount reads as 0.
         */
        public long getTotalCount() {
            return getLongValue("totalCount");
        }
    }
}
