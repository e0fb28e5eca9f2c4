/*
 * Exposes POST endpoints under /xiding-2 that each make one GSClient or YDClient call and answer
 * with McR.success(). month/report and month/exception take no input and only start the matching
 * GSClient monthly job. month/validate forwards a user id and a details map taken from the JSON
 * body. test counts the running instances of one fixed form.
 */
package com.syvono.xiding.controller;

import com.alibaba.fastjson.JSON;
import com.syvono.Util.UtilMap;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.common.McR;
import com.syvono.service.aliwork.YDClient;
import com.syvono.xiding.service.GSClient;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/xiding-2")
public class GSController {
    private static final Logger log = LoggerFactory.getLogger(GSController.class);

    @Autowired
    private GSClient gsClient;

    @Autowired
    private YDClient ydClient;

    @PostMapping("month/report")
    McR report() {
        gsClient.collectMonthReport();
        return McR.success();
    }

    @PostMapping("month/exception")
    McR exception() {
        gsClient.exceptionMonthReport();
        return McR.success();
    }

    @PostMapping("month/validate")
    McR validate(@RequestBody Map data) {
        // The "details" value is cast to Map without a check, so a non-object value fails with
        // ClassCastException and an absent key passes null.
        gsClient.validateManHour(UtilMap.getString(data, "userId"), (Map) data.get("details"));
        return McR.success();
    }

    @PostMapping("test")
    McR test() {
        // Searches a fixed form for instances in status RUNNING whose text field matches a fixed
        // month string, and keeps only the total count from the result.
        long totalCount = ydClient.queryData(
                YDParam.builder().formUuid("FORM-TD966Z81I9ODTCY66GH345S03VW03JJF6EQLL5")
                        .searchFieldJson(JSON.toJSONString(UtilMap.map("textField_lm5n9tjp", "2023-11")))
                        .instanceStatus("RUNNING").build(), YDConf.FORM_QUERY.retrieve_search_process).getTotalCount();
        if (totalCount != 0) {
            return null;
        }
        return McR.success(totalCount);
    }
}
