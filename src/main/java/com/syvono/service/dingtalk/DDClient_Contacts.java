/*
 * Fetches one DingTalk user's details through the old-style endpoint and returns the result
 * object, or null when the response has none.
 */
package com.syvono.service.dingtalk;

import com.syvono.Util.UtilMap;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 钉钉通讯录接口
 **/

@Component
public class DDClient_Contacts {

    @Autowired
    private DDClient ddClient;

    /**
     * 查询用户详情
     */
    public Map getUserInfoById(String token, String userId) {
        return ddClient.oapi(token, "/topapi/v2/user/get", UtilMap.map("userid", userId)).getJSONObject("result");
    }
}
