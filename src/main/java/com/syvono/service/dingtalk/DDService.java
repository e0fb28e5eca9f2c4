/*
 * DingTalk business checks built on DDClient.oapi.
 */
package com.syvono.service.dingtalk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvono.Util.UtilMap;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description 钉钉业务
 **/

@Service
public class DDService {

    @Autowired
    private DDClient ddClient;

    /**
     * 用户是否属于指定部门或其下级部门
     */
    public boolean matchDepartment(String token, String userId, List<Long> deptIds) {
        // Every entry of parent_list contributes its parent_dept_id_list, and the user matches if
        // any id in those lists is in deptIds. For example, a list [101, 37263540, 1] with deptIds
        // [37263540] gives true.
        JSONArray parentList = ddClient.oapi(token, "/topapi/v2/department/listparentbyuser", UtilMap.map("userid", userId))
                .getJSONObject("result").getJSONArray("parent_list");
        return parentList.stream()
                .flatMap(parent -> ((JSONObject) parent).getJSONArray("parent_dept_id_list").toJavaList(Long.class).stream())
                .anyMatch(deptIds::contains);
    }
}
