/*
 * Higher-level yida operations built on YDClient. Both query methods page through all results with
 * UtilMc.allPages and read rows from the data key. upsertFormData runs a form search and then
 * either creates or updates, depending on what the search found.
 */
package com.syvono.service.aliwork;

import com.alibaba.fastjson.JSON;
import com.syvono.Util.UtilMap;
import com.syvono.Util.UtilMc;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description 宜搭业务
 **/

@Service
public class YDService {

    @Autowired
    private YDClient ydClient;

    /**
     * 查询全部分页数据
     * @param process false: 表单搜索，数据在formData；true: 流程搜索，数据在data
     */
    public List<Map> queryAllFormData(YDParam param, boolean process) {
        YDConf.FORM_QUERY query = process ? YDConf.FORM_QUERY.retrieve_search_process : YDConf.FORM_QUERY.retrieve_search_form;
        // Both search kinds return their rows under data, so one list key serves either; paging
        // ends at totalCount or on an empty page.
        return UtilMc.allPages(page -> ydClient.queryData(param, query, page), "data");
    }

    /**
     * 查询子表全部数据
     */
    public List<Map> queryDetails(YDParam param) {
        return UtilMc.allPages(page -> ydClient.queryDetails(param, page), "data");
    }

    /**
     * 按条件查找表单数据交给function：返回null不写入；查到数据时更新第一条；否则以initial加返回值新建
     */
    public void upsertFormData(String formUuid, Map criteria, Map initial, Function<List<Map>, Map> function) {
        // The function sees the full search result and decides what to write. With an empty
        // result, a function returning {a:1} and initial {b:2}, an instance with {a:1, b:2} is
        // created; with a non-empty result, the first match is updated with {a:1}.
        List<Map> list = queryAllFormData(YDParam.builder().formUuid(formUuid).searchFieldJson(JSON.toJSONString(criteria)).build(), false);
        Map formData = function.apply(list);
        if (formData == null) {
            return;
        }
        // Only the first match is updated; other matches are left as they are, and initial is not
        // applied on update.
        if (list.size() > 0) {
            ydClient.operateData(YDParam.builder().formInstanceId(UtilMap.getString(list.get(0), "formInstanceId"))
                    .formDataJson(JSON.toJSONString(formData)).build(), YDConf.FORM_OPERATION.update);
        } else {
            // Copying initial leaves the caller's map unchanged, and putAll lets the returned
            // values override the initial ones.
            Map data = new HashMap(initial);
            data.putAll(formData);
            ydClient.operateData(YDParam.builder().formUuid(formUuid).formDataJson(JSON.toJSONString(data)).build(), YDConf.FORM_OPERATION.create);
        }
    }
}
