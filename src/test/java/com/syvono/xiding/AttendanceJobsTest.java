/*
 * Spring test that describes the DingTalk and fxiaoke data as JSON for each case and runs the
 * approval and day attendance syncs, both over HTTP and directly. It then checks the stored
 * approval records, the user relations and the punches read back through DDClient_Attendance.
 * Fixture strings are built by trip, outing, instance and punch, with days given as offsets that
 * go to day and ms.
 */
package com.syvono.xiding;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.alibaba.fastjson.JSON;
import com.syvono.Util.UtilMap;
import com.syvono.service.dingtalk.DDClient;
import com.syvono.service.dingtalk.DDClient_Attendance;
import com.syvono.xiding.repository.entity.XdDdApproveRecordPo;
import com.syvono.xiding.repository.entity.XdDdFxkRelationPo;
import com.syvono.xiding.schedule.XDScheduleTask;
import com.syvono.xiding.server.XDConf;
import com.syvono.xiding.service.XDService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/**
 * Jobs 1 and 2: approval sync and day attendance sync, through the endpoints and schedules.
 */
class AttendanceJobsTest extends StandInTest {

    /**
     * Department 101 sits under 37263540, and the other users sit in 200; the tests expect only
     * mkt to be treated as marketing.
     */
    private static final String USERS = """
            "departments": [{"dept_id": 1}, {"dept_id": 37263540, "parent_id": 1}, {"dept_id": 101, "parent_id": 37263540}, {"dept_id": 200, "parent_id": 1}],
            "users": [{"userid": "mkt", "name": "市场", "mobile": "131", "dept_id_list": [101]},
                      {"userid": "eng", "name": "工程", "mobile": "132", "dept_id_list": [200]},
                      {"userid": "old", "name": "旧单", "mobile": "133", "dept_id_list": [200]},
                      {"userid": "nomatch", "name": "无关联", "mobile": "139", "dept_id_list": [200]}]""";

    /**
     * Only three of the four mobiles have an fxiaoke id; 139 has none, which produces the
     * failed-link remark for nomatch.
     */
    private static final String FXK_USERS = """
            "users": [{"openUserId": "FSUID_MKT", "mobile": "131"}, {"openUserId": "FSUID_ENG", "mobile": "132"}, {"openUserId": "FSUID_OLD", "mobile": "133"}]""";

    @Autowired
    private XDScheduleTask scheduleTask;

    @Autowired
    private XDService xdService;

    @Autowired
    private DDClient ddClient;

    @Autowired
    private DDClient_Attendance ddClientAttendance;

    @Test
    void approvalSyncStoresRecordsAndFillsPunchesOnce() throws Exception {
        // Six instances: a two-row trip for mkt, a trip and an agreed outing for eng, outings for
        // nomatch and for ghost, who is absent from USERS, and a refused outing. The only fxiaoke
        // punch is eng's at 08:40 on day -1.
        standIn("""
                {"dingtalk": {%s, "instances": [%s]},
                 "fxiaoke": {%s, "punches": [{"openUserId": "FSUID_ENG", "userName": "工程", "checkTime": %d}]}}
                """.formatted(USERS, String.join(",",
                        trip("trip-mkt", "mkt", -6, -5, -2, -2),
                        trip("trip-eng", "eng", -4, -3),
                        outing("out-eng", "eng", "agree", day(-1), day(-1)),
                        outing("out-nomatch", "nomatch", "agree", day(-1), day(-1)),
                        outing("out-ghost", "ghost", "agree", day(-1), day(-1)),
                        outing("out-refused", "eng", "refuse", day(-2), day(-2))),
                        FXK_USERS, ms(-1, 8, 40)));

        assertThat(rest.getForObject("/xiding/sync/approve", Map.class)).containsEntry("code", 0);

        List<XdDdApproveRecordPo> records = approveRecordDao.findAll();
        // trip-mkt appears twice, once per itinerary row. The refused outing and the outings of
        // users without an fxiaoke id store nothing.
        assertThat(records).extracting(XdDdApproveRecordPo::getInstanceId, XdDdApproveRecordPo::getOpenUserId, XdDdApproveRecordPo::isMarketing)
                .containsExactlyInAnyOrder(
                        tuple("trip-mkt", "FSUID_MKT", true),
                        tuple("trip-mkt", "FSUID_MKT", true),
                        tuple("trip-eng", "FSUID_ENG", false),
                        tuple("out-eng", "FSUID_ENG", false));
        assertThat(relationDao.findByIdDd("nomatch").getRemark()).isEqualTo("手机号对应的员工不存在");
        // ghost gets no relation row at all, while nomatch gets one that records the failure.
        assertThat(relationDao.findByIdDd("ghost")).isNull();
        // marketing trip: 09:00 and 18:00 of each itinerary day; outing: the 08:40 punch as 09:00
        assertThat(punches("mkt")).containsExactlyInAnyOrder(at(-6, 9), at(-6, 18), at(-5, 9), at(-5, 18), at(-2, 9), at(-2, 18));
        // eng gets only the outing punch, because its non-marketing trip adds no punches.
        assertThat(punches("eng")).containsExactly(at(-1, 9));
        // Six punches for mkt plus one for eng give seven stored attendance rows.
        assertThat(attendanceDao.count()).isEqualTo(7);

        // Running the sync again through the schedule, and once more directly for outings, must
        // not add records, relations or punches.
        scheduleTask.Time_Period_1();
        xdService.syncApprove(0L, 1000L, XDConf.TMP_CODE_WC, "外出");
        assertThat(approveRecordDao.count()).isEqualTo(4);
        assertThat(relationDao.count()).isEqualTo(3);
        assertThat(punches("mkt")).hasSize(6);
    }

    @Test
    void outingAcrossMonthsTakesOnlyTheLastMonthsPunches() throws Exception {
        // Dates come from the current year, so the outing spans 31 December into 1 January.
        // Punches are offered on 15 January and 31 December of last year and on 1 January of this
        // year.
        int year = LocalDate.now().getYear();
        standIn("""
                {"dingtalk": {%s, "instances": [%s]},
                 "fxiaoke": {%s, "punches": [%s, %s, %s]}}
                """.formatted(USERS, outing("out-eng", "eng", "agree", LocalDate.of(year - 1, 12, 31), LocalDate.of(year, 1, 1)), FXK_USERS,
                punch("FSUID_ENG", LocalDateTime.of(year - 1, 1, 15, 10, 0)),
                punch("FSUID_ENG", LocalDateTime.of(year - 1, 12, 31, 10, 0)),
                punch("FSUID_ENG", LocalDateTime.of(year, 1, 1, 10, 0))));

        rest.getForObject("/xiding/sync/approve", Map.class);

        // Only the 1 January punch reaches DingTalk, moved from 10:00 to 09:00, so only the last
        // month of a cross-month outing is used. The wide window starting two Decembers back shows
        // that nothing else was uploaded.
        assertThat(ddPunches("eng", LocalDate.of(year - 2, 12, 1), LocalDate.of(year, 1, 2)))
                .containsExactly(ms(LocalDateTime.of(year, 1, 1, 9, 0)));
    }

    @Test
    void daySyncAppliesThePunchRulesAndMarketingHours() throws Exception {
        // DingTalk already holds eng's 15:00 punch on day -2. Fxiaoke offers eng punches at 12:30
        // on day -2 and at 03:20, 08:40, 12:30 and 17:10 on day -1, plus one old punch outside
        // old's approval range.
        standIn("""
                {"dingtalk": {%s, "records": [{"userId": "eng", "userCheckTime": %d}]},
                 "fxiaoke": {%s, "punches": [%s, %s, %s, %s, %s, %s]}}
                """.formatted(USERS, at(-2, 15), FXK_USERS,
                punch("FSUID_ENG", day(-2).atTime(12, 30)),
                punch("FSUID_ENG", day(-1).atTime(3, 20)),
                punch("FSUID_ENG", day(-1).atTime(8, 40)),
                punch("FSUID_ENG", day(-1).atTime(12, 30)),
                punch("FSUID_ENG", day(-1).atTime(17, 10)),
                punch("FSUID_OLD", day(-1).atTime(10, 0))));
        // mkt is linked here directly rather than through the approval sync.
        relationDao.save(XdDdFxkRelationPo.builder().idDd("mkt").idFxxk("FSUID_MKT").name("市场").build());
        approveRecordDao.save(record("eng", "FSUID_ENG", "外出", false, -2, 0));
        // record puts the start at 00:00 of the first day and the end at 23:59 of the last, so
        // mkt's marketing trip covers days -1 to 1.
        approveRecordDao.save(record("mkt", "FSUID_MKT", "出差", true, -1, 1));
        approveRecordDao.save(record("old", "FSUID_OLD", "外出", false, -6, -5));

        // Day -1 is synced twice, so a repeated run must add nothing.
        syncDay(-2);
        syncDay(-1);
        syncDay(-1);

        // before 05:00: the evening before at 18:00; before 11:00: 09:00; from 16:00: 18:00; in
        // between: as punched, unless DingTalk already holds a later punch of that day (12:30 of day -2)
        assertThat(punches("eng")).containsExactlyInAnyOrder(at(-2, 15), at(-2, 18), at(-1, 9), ms(-1, 12, 30), at(-1, 18));
        // mkt has no fxiaoke punches, yet it still gets 09:00 and 18:00 of day -1 from its
        // marketing trip; day -2 lies before that trip.
        assertThat(punches("mkt")).containsExactlyInAnyOrder(at(-1, 9), at(-1, 18));
        // old's punch falls on day -1, outside its approval of days -6 to -5, so nothing is
        // uploaded for old.
        assertThat(punches("old")).isEmpty();

        // A start day after the end day must be rejected with status 400 and this message.
        ResponseEntity<Map> reversed = rest.getForEntity("/xiding/sync/attendance?year=2024&mouth=1&day_s=5&day_e=3", Map.class);
        assertThat(reversed.getStatusCodeValue()).isEqualTo(400);
        assertThat(reversed.getBody().get("message")).isEqualTo("开始时间不能大于结束时间");
    }

    private void syncDay(int days) {
        LocalDate date = day(days);
        // The URI variables are filled by position, so the day of month is passed twice for the
        // two {d} slots and start equals end.
        Map answer = rest.getForObject("/xiding/sync/attendance?year={y}&mouth={m}&day_s={d}&day_e={d}", Map.class,
                date.getYear(), date.getMonthValue(), date.getDayOfMonth(), date.getDayOfMonth());
        assertThat(answer).containsEntry("code", 0);
    }

    private List<Long> punches(String userId) {
        // The window from day -10 to day 2 covers every day offset that the callers use.
        return ddPunches(userId, day(-10), day(2));
    }

    private List<Long> ddPunches(String userId, LocalDate from, LocalDate to) {
        // Both bounds are midnight of their date, in the yyyy-MM-dd HH:mm:ss form that
        // listAttendanceRecord takes.
        List<Map> records = ddClientAttendance.listAttendanceRecord(ddClient.getAccessToken(), List.of(userId), from + " 00:00:00", to + " 00:00:00");
        return records.stream().map(r -> UtilMap.getLong(r, "userCheckTime")).collect(Collectors.toList());
    }

    private static long at(int days, int hour) {
        return ms(days, hour, 0);
    }

    private static XdDdApproveRecordPo record(String userId, String openUserId, String type, boolean marketing, int startDay, int endDay) {
        // The instance id is the type followed by the user id, so each saved record gets a
        // distinct id.
        return XdDdApproveRecordPo.builder().userId(userId).openUserId(openUserId).type(type).marketing(marketing)
                .instanceId(type + userId).startTime(new Date(ms(startDay, 0, 0))).endTime(new Date(ms(endDay, 23, 59))).build();
    }

    private static String punch(String openUserId, LocalDateTime time) {
        // Every punch carries a fixed address and outside set to "true", and userName repeats the
        // open id.
        return JSON.toJSONString(UtilMap.map("openUserId, userName, checkTime, checkAddress, outside", openUserId, openUserId, ms(time), "现场", "true"));
    }

    private static String trip(String id, String userId, int... days) {
        List<Map> rows = new ArrayList<>();
        // days come in start and end pairs, so an even count is required. Each pair becomes one
        // itinerary row with startTime and endTime dates.
        for (int i = 0; i < days.length; i += 2) {
            rows.add(UtilMap.map("rowValue", List.of(UtilMap.map("bizAlias, value", "startTime", day(days[i]).toString()),
                    UtilMap.map("bizAlias, value", "endTime", day(days[i + 1]).toString()))));
        }
        // The itinerary value is itself a JSON string of rows, so the rows are encoded twice.
        return instance(id, XDConf.TMP_CODE_CC, userId, "agree", UtilMap.map("bizAlias, value", "itinerary", JSON.toJSONString(rows)));
    }

    private static String outing(String id, String userId, String result, LocalDate start, LocalDate finish) {
        // Outings run from 09:00 on the start date to 18:00 on the finish date, under the outing
        // process code.
        return instance(id, XDConf.TMP_CODE_WC, userId, result,
                UtilMap.map("bizAlias, value", "startTime", start + " 09:00"), UtilMap.map("bizAlias, value", "finishTime", finish + " 18:00"));
    }

    private static String instance(String id, String processCode, String userId, String result, Map... values) {
        // Every instance is COMPLETED and has the same createTime of 10:00 on day -3; only result
        // varies between agree and refuse.
        return JSON.toJSONString(UtilMap.map("processInstanceId, processCode, originatorUserId, result, status, createTime, formComponentValues",
                id, processCode, userId, result, "COMPLETED", ms(-3, 10, 0), List.of(values)));
    }
}
