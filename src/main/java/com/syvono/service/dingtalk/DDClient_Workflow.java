/*
 * Lists and reads DingTalk approval instances through the new-style API. getInstanceIds_all
 * follows the nextToken cursor until the server stops returning one, and getProcessInstanceId
 * fetches the result object of one instance.
 */
package com.syvono.service.dingtalk;

import cn.hutool.http.Method;

import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 钉钉审批接口
 **/

@Component
public class DDClient_Workflow {

    @Autowired
    private DDClient ddClient;

    /**
     * 获取审批实例ID列表（全部分页），extInfo 追加查询条件，如 statuses
     */
    public List<String> getInstanceIds_all(String token, String processCode, long startTime, long endTime, Map extInfo) {
        List<String> instanceIds = new ArrayList<>();
        // The cursor starts at 0 for the first page, and the loop ends only when a response has no
        // nextToken. Three responses of at most 20 ids, the last without a token, collect up to 60
        // ids.
        Object nextToken = 0;
        while (nextToken != null) {
            Map body = UtilMap.map("processCode, startTime, endTime, nextToken, maxResults", processCode, startTime, endTime, nextToken, 20);
            // extInfo is added after the defaults, so it can also overwrite them; it must not be
            // null, because HashMap.putAll rejects null.
            body.putAll(extInfo);
            JSONObject result = ddClient.api(token, Method.POST, "/v1.0/workflow/processes/instanceIds/query", body).getJSONObject("result");
            instanceIds.addAll(result.getJSONArray("list").toJavaList(String.class));
            nextToken = result.get("nextToken");
        }
        return instanceIds;
    }

    /**
     * 获取审批实例详情
     */
    public Map getProcessInstanceId(String token, String instanceId) {
        return ddClient.api(token, Method.GET, "/v1.0/workflow/processInstances?processInstanceId=" + instanceId, null).getJSONObject("result");
    }
}
