/*
 * Endpoint tables for the yida form API: FORM_QUERY holds the search paths, and FORM_OPERATION
 * pairs each write path with its HTTP verb; YDClient reads both when building requests.
 */
package com.syvono.server.aliwork;

/**
 * @Description 宜搭接口
 **/

public class YDConf {

    /**
     * 查询接口
     */
    public enum FORM_QUERY {
        // 表单实例搜索
        retrieve_search_form("/v1.0/yida/forms/instances/search"),
        // 流程实例搜索
        retrieve_search_process("/v1.0/yida/processes/instances");

        /**
         * Relative path; DDClient.api appends it to the configured api base URL.
         */
        public final String path;

        FORM_QUERY(String path) {
            this.path = path;
        }
    }

    /**
     * 操作接口
     */
    public enum FORM_OPERATION {
        // 发起流程
        start("POST", "/v1.0/yida/processes/instances/start"),
        // 新建表单实例
        create("POST", "/v1.0/yida/forms/instances"),
        // 更新表单实例
        update("PUT", "/v1.0/yida/forms/instances");

        /**
         * Verb name, passed to hutool's Method.valueOf, so it must match a constant name exactly;
         * create and update share a path and differ only here.
         */
        public final String method;

        public final String path;

        FORM_OPERATION(String method, String path) {
            this.method = method;
            this.path = path;
        }
    }
}
