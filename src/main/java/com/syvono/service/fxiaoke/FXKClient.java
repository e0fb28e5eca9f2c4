/*
 * Fxiaoke client in which every call is a JSON POST to the configured baseUrl through
 * UtilMc.request, with the corp access token carried in the body rather than a header.
 * getAccessToken trades the configured app credentials for that token, and the other methods take
 * it as an argument.
 */
package com.syvono.service.fxiaoke;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;
import com.syvono.Util.UtilMc;
import com.syvono.server.fxiaoke.FXKConf;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 纷享销客接口
 **/

@Component
public class FXKClient {

    @Autowired
    private FXKConf fxkConf;

    public String getAccessToken() {
        return post("/cgi/corpAccessToken/get/V2", UtilMap.map("appId, appSecret, permanentCode",
                fxkConf.getAppId(), fxkConf.getAppSecret(), fxkConf.getPermanentCode())).getString("corpAccessToken");
    }

    /**
     * 按手机号查询员工
     */
    public List getUserByMobile(String token, String corpId, String mobile) {
        // Returns the raw empList array, or null when the response lacks it.
        return post("/cgi/user/getByMobile", UtilMap.map("corpAccessToken, corpId, mobile", token, corpId, mobile)).getJSONArray("empList");
    }

    /**
     * 查询考勤打卡记录（全部分页），时间为毫秒
     */
    public List<Map> getAttendance_All(String token, String corpId, long startTime, long endTime, List<String> openUserIds) {
        // Pages of 100 are fetched until totalCount is reached or datas comes back empty.
        return UtilMc.allPages(page -> post("/cgi/attendance/find", UtilMap.map("corpAccessToken, corpId, startTime, endTime, openUserIds, pageNumber, pageSize",
                token, corpId, startTime, endTime, openUserIds, page, 100)), "datas");
    }

    private JSONObject post(String path, Map body) {
        return UtilMc.request(HttpRequest.post(fxkConf.getBaseUrl() + path).body(JSON.toJSONString(body)));
    }
}
