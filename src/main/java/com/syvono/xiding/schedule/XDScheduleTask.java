/*
 * Runs the attendance and man-hour jobs on cron schedules, and Spring registers the class only
 * when the spel.scheduling property is present and not false. The approval and attendance syncs
 * are handed to XDService. The monthly jobs drive GSClient and then record progress on one
 * tracking row, keyed by month, through ydService.upsertFormData. The 6th marks the summary
 * collected, days 10 to 31 mark the hours approved, and days 11 to 31 mark the exceptions done and
 * notify admins. Each later step returns null from its callback while the earlier flag is missing
 * or its own flag is already set.
 */
package com.syvono.xiding.schedule;

import com.alibaba.fastjson.JSON;
import com.syvono.Util.UtilDateTime;
import com.syvono.Util.UtilMap;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;
import com.syvono.xiding.server.XDConf;
import com.syvono.xiding.service.GSClient;
import com.syvono.xiding.service.XDService;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * @Description 定时任务
 **/

@Configuration
@EnableScheduling
@ConditionalOnProperty(name = "spel.scheduling")
public class XDScheduleTask {

    private static final Logger log = LoggerFactory.getLogger(XDScheduleTask.class);

    @Autowired
    private XDService xdService;
    @Autowired
    private GSClient gsClient;
    @Autowired
    private YDService ydService;
    @Autowired
    private YDClient ydClient;

    // 2,6,23点 同步审批单
    @Scheduled(cron = "0 0 2,6,23 1/1 * ?")
    public void Time_Period_1() {

        // Both syncs share one 15-day window ending now (15 × 86,400,000 ms = 1,296,000,000 ms).
        // Because they sit in one try, a failure in the trip sync skips the outing sync.
        try {
            log.info("###### [XD]同步审批单开始 ######");
            long endTime = new Date().getTime();
            long startTime = endTime - 1296000000L; // 15天前
            xdService.syncApprove(startTime, endTime, XDConf.TMP_CODE_CC, "出差");
            xdService.syncApprove(startTime, endTime, XDConf.TMP_CODE_WC, "外出");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        log.info("###### [XD]同步审批单结束 ######");
    }

    // 9-10点、16-4点 外出同步考勤，每十分钟同步一次
    @Scheduled(cron = "0 9/10 9-10,16-23,0-4 1/1 * ?")
    public void Time_Period_2() {

        // The cron fires at minutes 9, 19, 29, 39, 49 and 59 of hours 9–10, 16–23 and 0–4, so
        // 09:09 through 10:59 alone gives twelve runs.
        log.info("###### [XD]外出同步考勤开始 ######");
        Date now = new Date();
        // The window is the whole calendar day of the run, so runs after midnight cover only the
        // new day, not the evening before.
        Date sTime = UtilDateTime.parseDateTime(UtilDateTime.formatDate(now) + " 00:00:00");
        Date eTime = UtilDateTime.parseDateTime(UtilDateTime.formatDate(now) + " 23:59:59");

        try {
            // Page 0 is the first page, as in the trip sync below.
            xdService.syncAttendance(0, sTime, eTime);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        log.info("###### [XD]外出同步考勤结束 ######");
    }

    // 18,20,22点五分，同步出差考勤
    @Scheduled(cron = "0 5 18,20,22 * * ?")
    public void Time_Period_3() {

        log.info("###### [XD]出差同步考勤开始 ######");
        Date now = new Date();
        Date sTime = UtilDateTime.parseDateTime(UtilDateTime.formatDate(now) + " 00:00:00");
        Date eTime = UtilDateTime.parseDateTime(UtilDateTime.formatDate(now) + " 23:59:59");

        try {
            // Trip attendance uses the same whole-day window and runs at 18:05, 20:05 and 22:05.
            xdService.syncAttendanceForCC(0, sTime, eTime);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        log.info("###### [XD]出差同步考勤结束 ######");
    }

    // 每月1号九点半，提醒人员填报
    @Scheduled(cron = "0 30 9 1 * ? ")
    public void Time_Period_4() {

        try {
            // false selects the reminder to every listed person, and Time_Period_7 passes true for
            // the admin notice.
            gsClient.noticeTemplate(false);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    // 每月6号九点半创建一条数据
    @Scheduled(cron = "0 30 9 6 * ? ")
    public void Time_Period_5() {

        try {
            gsClient.collectMonthReport();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return;
        }

        // The tracking row is keyed by the previous month as year-month text, so a run in any
        // month updates the row of the month before.
        String ymText = UtilDateTime.formatLocal(LocalDate.now().minusMonths(1), "yyyy-MM");
        Map criteria = UtilMap.map("textField_lnb18vw9", ymText);
        // Marks the summary as collected only when collectMonthReport did not throw.
        ydService.upsertFormData("FORM-4UA668D1VTFEFFLLCKRCZ9KH8MGT354H81BNLS1", criteria, criteria, (list) -> UtilMap.map("radioField_lnb18vwa", "是"));
    }

    // 每月10-31日九点半，判定整月工时是否已全部审批通过
    @Scheduled(cron = "0 30 9 10-31 * ? ")
    public void Time_Period_6() {

        // This is the same key as in Time_Period_5, so the three monthly jobs read and write one
        // row.
        String ymText = UtilDateTime.formatLocal(LocalDate.now().minusMonths(1), "yyyy-MM");
        Map criteria = UtilMap.map("textField_lnb18vw9", ymText);
        ydService.upsertFormData("FORM-4UA668D1VTFEFFLLCKRCZ9KH8MGT354H81BNLS1", criteria, criteria, (list) -> {

            // An empty list means the month has no row yet, and the callback then falls through to
            // return the criteria map.
            if (list.size() > 0) {

                Map item = list.get(0);
                Map formData = (Map) item.get("formData");

                // 月度汇总未完成或已判定通过时不更新
                if (!"是".equals(formData.get("radioField_lnb18vwa")) || "是".equals(formData.get("radioField_lnb18vwb"))) {
                    return null;
                }

                // exceptionMonthReport runs on every day that passes the flag check, before the
                // running-count query, so exception forms can be started while some summaries are
                // still pending. Its per-user duplicate checks keep reruns from repeating a user.
                boolean oper = gsClient.exceptionMonthReport();
                // 是否全部审批通过
                long total = ydClient.queryData(YDParam.builder()
                                .formUuid("FORM-TD966Z81I9ODTCY66GH345S03VW03JJF6EQLL5")
                                .searchFieldJson(JSON.toJSONString(UtilMap.map("textField_lm5n9tjp", ymText)))
                                .instanceStatus("RUNNING").build(), YDConf.FORM_QUERY.retrieve_search_process)
                        .getTotalCount();
                // Both conditions must hold: false means no attendance rows were found, and any
                // RUNNING summary instance for the month blocks the flag. Otherwise the criteria
                // map is returned and the next day tries again.
                if (oper && total == 0L) {
                    return UtilMap.map("radioField_lnb18vwb", "是");
                }
            }
            return criteria;
        });
    }

    // 每月11-31日九点半，判定异常工时是否已全部审批完成
    @Scheduled(cron = "0 30 9 11-31 * ? ")
    public void Time_Period_7() {

        String ymText = UtilDateTime.formatLocal(LocalDate.now().minusMonths(1), "yyyy-MM");
        Map criteria = UtilMap.map("textField_lnb18vw9", ymText);
        ydService.upsertFormData("FORM-4UA668D1VTFEFFLLCKRCZ9KH8MGT354H81BNLS1", criteria, criteria, (list) -> {

            if (list.size() > 0) {

                Map item = list.get(0);
                Map formData = (Map) item.get("formData");

                // 月度工时未审批通过或异常已判定完成时不更新
                if (!"是".equals(formData.get("radioField_lnb18vwb")) || "是".equals(formData.get("radioField_lnb2j7jd"))) {
                    return null;
                }

                long total = ydClient.queryData(YDParam.builder()
                                .formUuid("FORM-8Y866XB1G4NDRF8RCHWJRB5EQPI13TD3I8ULLT")
                                .searchFieldJson(JSON.toJSONString(UtilMap.map("textField_lm5n9tjp", ymText)))
                                .instanceStatus("RUNNING").build(), YDConf.FORM_QUERY.retrieve_search_process)
                        .getTotalCount();
                // Admins are notified and the flag is set only when no exception instance for the
                // month is still RUNNING. The notice is sent before the flag is returned, so an
                // exception from it leaves this run without the flag.
                if (total == 0L) {
                    gsClient.noticeTemplate(true);
                    return UtilMap.map("radioField_lnb2j7jd", "是");
                }
            }
            return criteria;
        });
    }
}
