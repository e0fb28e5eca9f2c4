/*
 * Exposes /xiding endpoints that drive XDService synchronisation, plus probe calls to DingTalk and
 * FXKClient. sync/approve pulls two approval types, 出差 then 外出, over one shared window that ends
 * now. sync/attendance walks one month day by day and runs the ordinary attendance sync and then
 * the 出差 one for each day before moving to the next. The test endpoints use hard-coded ids and
 * time ranges and return what the clients give back.
 */
package com.syvono.xiding.controller;

import com.syvono.Util.UtilDateTime;
import com.syvono.server.common.McException;
import com.syvono.server.common.McR;
import com.syvono.server.fxiaoke.FXKConf;
import com.syvono.service.dingtalk.DDClient;
import com.syvono.service.dingtalk.DDClient_Attendance;
import com.syvono.service.dingtalk.DDClient_Contacts;
import com.syvono.service.dingtalk.DDClient_Workflow;
import com.syvono.service.dingtalk.DDService;
import com.syvono.service.fxiaoke.FXKClient;
import com.syvono.xiding.repository.dao.XdDdApproveRecordDao;
import com.syvono.xiding.repository.dao.XdDdFxkRelationDao;
import com.syvono.xiding.server.XDConf;
import com.syvono.xiding.service.XDService;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/xiding")
public class XDController {
    private static final Logger log = LoggerFactory.getLogger(XDController.class);

    @Autowired
    private XDService xdService;

    @Autowired
    private DDClient_Attendance ddClient_attendance;

    @Autowired
    private DDClient ddClient;

    @Autowired
    private DDClient_Contacts ddClient_contacts;

    @Autowired
    private XdDdApproveRecordDao approveRecordDao;

    @Autowired
    private FXKClient fxkClient;

    @Autowired
    private FXKConf fxkConf;

    @Autowired
    private XdDdFxkRelationDao relationDao;

    @Autowired
    private DDService ddService;

    @Autowired
    private DDClient_Workflow ddClient_workflow;

    @GetMapping("test")
    McR test() {
        // Gets an access token from DDClient and asks DDService whether the fixed user id belongs
        // to the single listed department id.
        boolean isMarketing = ddService.matchDepartment(ddClient.getAccessToken(), "20443665131248560", Arrays.asList(37263540L));
        return McR.success(isMarketing);
    }

    @PostMapping("test3")
    McR test3(@RequestParam String name) {
        Date sTime = UtilDateTime.parseDateTime("2024-01-29 00:00:00");
        Date eTime = UtilDateTime.parseDateTime("2024-02-02 23:59:59");
        // Both bounds become epoch milliseconds through getTime() before the call. The window
        // spans five whole days for one fixed open user id, and only the record count is logged.
        List<Map> records = fxkClient.getAttendance_All(fxkClient.getAccessToken(), fxkConf.getCorpId(), sTime.getTime(), eTime.getTime(),
                Arrays.asList("FSUID_4B61D59E5E3BF3C631322184298E770B"));
        log.info("xxxx, {}", records.size());
        return McR.success(records);
    }

    @GetMapping("sync/approve")
    McR approve() {
        log.info("###### [XD]同步审批单开始 ######");
        long endTime = new Date().getTime() - 0L;
        // 向前同步45天
        long startTime = endTime - 3888000000L;
        xdService.syncApprove(startTime, endTime, XDConf.TMP_CODE_CC, "出差");
        xdService.syncApprove(startTime, endTime, XDConf.TMP_CODE_WC, "外出");
        return McR.success();
    }

    @GetMapping("sync/attendance")
    McR attendance(@RequestParam int year, @RequestParam int mouth, @RequestParam int day_s, @RequestParam int day_e) {
        log.info("###### [XD]考勤数据同步 ######, {}", year + "-" + mouth + "-" + day_s + " ~ " + year + "-" + mouth + "-" + day_e);
        // The check receives day_s > day_e, so a range such as 5 to 3 goes to McException before
        // any day is synced. Equal days sync a single day.
        McException.assertAccessException(day_s > day_e, "开始时间不能大于结束时间");
        for (int i = day_s; i <= day_e; i++) {
            // Each day gets a full-day window built as text: year 2024, mouth 1 and i 29 give
            // "2024-1-29 00:00:00" to "2024-1-29 23:59:59", with month and day not zero-padded.
            Date sTime = UtilDateTime.parseDateTime(year + "-" + mouth + "-" + i + " 00:00:00");
            Date eTime = UtilDateTime.parseDateTime(year + "-" + mouth + "-" + i + " 23:59:59");
            log.info("###### [XD]考勤数据同步 ######, {} ~ {}", sTime, eTime);
            xdService.syncAttendance(0, sTime, eTime);
            xdService.syncAttendanceForCC(0, sTime, eTime);
        }
        return McR.success();
    }

    @PostMapping("test5")
    McR test5() {
        return McR.success();
    }
}
