/*
 * Thin wrappers over two old-style DingTalk attendance endpoints. Each builds its body with
 * UtilMap.map and posts it through DDClient.oapi with a token that the caller supplies.
 */
package com.syvono.service.dingtalk;

import com.syvono.Util.UtilMap;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 钉钉考勤接口
 **/

@Component
public class DDClient_Attendance {

    @Autowired
    private DDClient ddClient;

    /**
     * 查询打卡详情，时间格式 yyyy-MM-dd HH:mm:ss
     */
    public List listAttendanceRecord(String token, List<String> userIds, String checkDateFrom, String checkDateTo) {
        // isI18n is always sent as false. The raw recordresult array is returned, or null if the
        // response lacks it.
        return ddClient.oapi(token, "/attendance/listRecord", UtilMap.map("userIds, checkDateFrom, checkDateTo, isI18n",
                userIds, checkDateFrom, checkDateTo, false)).getJSONArray("recordresult");
    }

    /**
     * 上传打卡记录
     */
    public void uploadAttendanceRecord(String token, String userId, String deviceName, String deviceId, String photoUrl, long userCheckTime) {
        // Body keys are snake_case here, unlike the camelCase of the listing call. The response is
        // ignored, but failures still throw McException.
        ddClient.oapi(token, "/topapi/attendance/record/upload", UtilMap.map("userid, device_name, device_id, photo_url, user_check_time",
                userId, deviceName, deviceId, photoUrl, userCheckTime));
    }
}
