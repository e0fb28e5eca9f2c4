package com.syvono.xiding;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.syvono.Util.UtilMap;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.aliwork.YDService;
import com.syvono.xiding.schedule.XDScheduleTask;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/**
 * Jobs 3 to 6: the work-hours reports, the 8-hour check, reminders and monthly flags, through Yida's
 * stand-in.
 */
class WorkHoursJobsTest extends StandInTest {

    /**
     * Form ids that the seeded instances carry and that search queries by.
     */
    private static final String FILLED = "FORM-L8966281J9RDFKMOEEUDP92ITHFF3YL1JCULL0";
    private static final String SUMMARY = "FORM-TD966Z81I9ODTCY66GH345S03VW03JJF6EQLL5";
    private static final String ATTENDANCE = "FORM-3J866L81SSMDFKAGDVFJRDUK3TUW37K70MOLL9";
    private static final String EXCEPTION = "FORM-8Y866XB1G4NDRF8RCHWJRB5EQPI13TD3I8ULLT";
    private static final String FLAGS = "FORM-4UA668D1VTFEFFLLCKRCZ9KH8MGT354H81BNLS1";
    private static final String PERSONS = "FORM-IH966T61S6ND3ZHX6WEK2DFHHWLD3W44DMOLL0";
    private static final String NOTICES = "FORM-TP866D914SEE7WPKF5LHS7P0LXXZ1QE3TMYMLJ";

    /** the month that collectMonthReport and exceptionMonthReport read */
    private static final LocalDate FIRST = LocalDate.now().plusMonths(1).withDayOfMonth(1);
    /**
     * The first seven characters of the ISO date, that is year and month.
     */
    private static final String MONTH = FIRST.toString().substring(0, 7);
    /** the month that the schedules flag */
    private static final String LAST_MONTH = LocalDate.now().minusMonths(1).toString().substring(0, 7);

    /**
     * Its job methods are called directly, because the mocked scheduler never fires them.
     */
    @Autowired
    private XDScheduleTask scheduleTask;

    @Autowired
    private YDService ydService;

    @Test
    void monthReportStartsOneSummaryPerUserAndMarksTheMonthCollected() throws Exception {
        // A has 4 and 3.5 hours in FIRST's month plus 2 hours today, which lies in the month
        // before FIRST and so falls outside; B has 8 hours and already a completed summary for
        // MONTH.
        yida(filled("A", FIRST.plusDays(3), 4), filled("A", FIRST.plusDays(1), 3.5), filled("B", FIRST.plusDays(2), 8),
                filled("A", LocalDate.now(), 2), instance(SUMMARY, "COMPLETED", "agree", UtilMap.map("textField_lm5n9tjp, textField_lm5pchfd", MONTH, "B")));

        // The endpoint must answer code 0, and Time_Period_5 then runs the month collection
        // directly.
        assertThat(rest.postForObject("/xiding-2/month/report", null, Map.class)).containsEntry("code", 0);
        scheduleTask.Time_Period_5();

        List<Map> summaries = search(SUMMARY, UtilMap.map("textField_lm5pchfd", "A"), true);
        assertThat(summaries).hasSize(1);
        Map summary = (Map) summaries.get(0).get("data");
        assertThat(summaries.get(0).get("instanceStatus")).isEqualTo("RUNNING");
        assertThat(summary).containsEntry("textField_lm5n9tjp", MONTH);
        // 3.5 + 4 = 7.5; today's 2 hours are left out.
        assertThat(UtilMap.getFloat(summary, "numberField_lm5n9tjo")).isEqualTo(7.5f);
        // The rows come out in date order although A's entries were seeded later day first.
        assertThat(((List<Map>) summary.get("tableField_llqe7fgb")).stream().map(row -> row.get("dateField_llvxfc4i")))
                .containsExactly(ms(FIRST.plusDays(1)), ms(FIRST.plusDays(3)));
        // B still has exactly one summary, the one seeded beforehand.
        assertThat(search(SUMMARY, UtilMap.map("textField_lm5pchfd", "B"), true)).hasSize(1);
        assertThat(flags()).containsEntry("radioField_lnb18vwa", "是");
    }

    @Test
    void aFailedMonthReportLeavesTheMonthUncollected() throws Exception {
        // One entry loses dateField_llqei2jn; after the run no flags record exists at all.
        Map entry = filled("A", FIRST, 4);
        ((Map) entry.get("formData")).remove("dateField_llqei2jn");
        yida(entry, filled("A", FIRST.plusDays(1), 3));

        scheduleTask.Time_Period_5();

        assertThat(search(FLAGS, Map.of(), false)).isEmpty();
    }

    @Test
    void exceptionReportStartsOnlyForDifferingOrMissingSummariesAndMarksTheMonthApproved() throws Exception {
        // 51 rows of 0.5 hours each, all dated FIRST.
        List<Map> rows = IntStream.range(0, 51).mapToObj(i -> UtilMap.map("dateField_llvxfc4i, numberField_lm5pnmvi", ms(FIRST), 0.5))
                .collect(Collectors.toList());
        // A's attendance of 9 differs from its summary's 7.5, C has attendance but no summary, and
        // D's 8 matches its summary; the flags record already marks last month collected.
        yida(attendance("A", 9), attendance("C", 8), attendance("D", 8), summary("A", 7.5, rows), summary("D", 8, rows.subList(0, 1)),
                instance(FLAGS, "COMPLETED", "", UtilMap.map("textField_lnb18vw9, radioField_lnb18vwa", LAST_MONTH, "是")));

        assertThat(rest.postForObject("/xiding-2/month/exception", null, Map.class)).containsEntry("code", 0);
        scheduleTask.Time_Period_6();

        List<Map> exceptions = search(EXCEPTION, UtilMap.map("textField_lm5n9tjp", MONTH), true);
        // Only A and C, the differing and the missing cases, get an exception report; D does not.
        assertThat(exceptions).extracting(item -> ((Map) item.get("data")).get("textField_lm5pchfd")).containsExactlyInAnyOrder("A", "C");
        // the summary's 51 detail rows come whole, though a search gives only 50
        List<Map> details = ydService.queryDetails(YDParam.builder().formUuid(EXCEPTION)
                .formInstanceId(String.valueOf(exceptions.stream().filter(item -> "A".equals(((Map) item.get("data")).get("textField_lm5pchfd")))
                        .findAny().get().get("processInstanceId"))).tableFieldId("tableField_llu8im28").build());
        assertThat(details).hasSize(51);
        assertThat(flags()).containsEntry("radioField_lnb18vwb", "是");
    }

    @Test
    void withoutAttendanceRowsNothingStartsAndTheMonthStaysOpen() throws Exception {
        // A summary and a collected month, but no attendance rows at all.
        yida(summary("A", 7.5, List.of()), instance(FLAGS, "COMPLETED", "", UtilMap.map("textField_lnb18vw9, radioField_lnb18vwa", LAST_MONTH, "是")));

        scheduleTask.Time_Period_6();

        assertThat(search(EXCEPTION, Map.of(), true)).isEmpty();
        // The approval mark is never set when no exception report starts.
        assertThat(flags()).doesNotContainKey("radioField_lnb18vwb");
    }

    @Test
    void validateRejectsADayBeyondEightHours() throws Exception {
        // V already has 3 + 4 = 7 hours on that day.
        yida(filled("V", LocalDate.of(2024, 1, 5), 3), filled("V", LocalDate.of(2024, 1, 5), 4));

        // 7 + 1 = 8 is accepted, so exactly eight hours passes; 7 + 1.5 = 8.5 is rejected with
        // status 400.
        assertThat(validate("2024-01-05", "1").getStatusCodeValue()).isEqualTo(200);
        ResponseEntity<Map> rejected = validate("2024-01-05", "1.5");
        assertThat(rejected.getStatusCodeValue()).isEqualTo(400);
        assertThat(rejected.getBody().get("message")).isEqualTo("2024-01-05 累计填报工时已超过8h!");
        // a day with no entries yet
        assertThat(validate("2024-01-06", "8").getStatusCodeValue()).isEqualTo(200);
        assertThat(validate("2024-01-06", "8.5").getBody().get("message")).isEqualTo("2024-01-06 累计填报工时已超过8h!");
    }

    @Test
    void remindersGoToAllAndTheCompletionNoticeOnceToTheMarked() throws Exception {
        // P1 and P3 are marked and P2 is not; last month has an approved exception and flags with
        // both earlier marks set.
        yida(person("P1", "是"), person("P2", "否"), person("P3", "是"),
                instance(EXCEPTION, "COMPLETED", "agree", UtilMap.map("textField_lm5n9tjp", LAST_MONTH)),
                instance(FLAGS, "COMPLETED", "", UtilMap.map("textField_lnb18vw9, radioField_lnb18vwa, radioField_lnb18vwb", LAST_MONTH, "是", "是")));

        // Time_Period_4 sends a reminder to each of the three people.
        scheduleTask.Time_Period_4();
        // Run twice, yet each marked person gets only one completion notice, so the second run
        // must find the radioField_lnb2j7jd mark from the first.
        scheduleTask.Time_Period_7();
        scheduleTask.Time_Period_7();

        assertThat(search(NOTICES, UtilMap.map("radioField_lmymvs9j", "工时填报提醒"), false)).hasSize(3);
        assertThat(search(NOTICES, UtilMap.map("radioField_lmymvs9j", "异常完成提醒"), false))
                .extracting(item -> ((Map) item.get("formData")).get("employeeField_lmymvs91")).containsExactlyInAnyOrder(List.of("P1"), List.of("P3"));
        assertThat(flags()).containsEntry("radioField_lnb2j7jd", "是");
    }

    private ResponseEntity<Map> validate(String date, String hours) {
        // The body names user V and maps one date to an hours string.
        return rest.postForEntity("/xiding-2/month/validate", Map.of("userId", "V", "details", Map.of(date, hours)), Map.class);
    }

    private List<Map> search(String formUuid, Map criteria, boolean process) {
        // The boolean is passed through; process results are read here via "data" and
        // "instanceStatus", form results via "formData".
        return ydService.queryAllFormData(YDParam.builder().formUuid(formUuid).searchFieldJson(JSON.toJSONString(criteria)).build(), process);
    }

    private Map flags() {
        // Fails the test unless exactly one flags record exists for last month.
        List<Map> rows = search(FLAGS, UtilMap.map("textField_lnb18vw9", LAST_MONTH), false);
        assertThat(rows).hasSize(1);
        return (Map) rows.get(0).get("formData");
    }

    private static void yida(Map... instances) throws Exception {
        standIn(JSON.toJSONString(UtilMap.map("yida", UtilMap.map("instances", List.of(instances)))));
    }

    private static Map instance(String formUuid, String status, String approvedResult, Map formData) {
        // UtilMap.map is used throughout with one comma-separated key string followed by the
        // values in the same order.
        return UtilMap.map("formUuid, instanceStatus, approvedResult, formData", formUuid, status, approvedResult, formData);
    }

    private static Map filled(String userId, LocalDate date, double hours) {
        // The user id is stored as text and as a one-element employee id list, and one millisecond
        // value fills all three date fields.
        return instance(FILLED, "COMPLETED", "", UtilMap.map("textField_lm4nch8r, employeeField_lm4n9bhf_id, numberField_llucjaqe, dateField_llucjaqc,"
                + " dateField_llqei2jn, dateField_llvostcl, textField_lm7cfak9", userId, List.of(userId), hours, ms(date), ms(date), ms(date), date.toString()));
    }

    private static Map attendance(String userId, double hours) {
        // Every attendance row is dated FIRST, inside the month the exception report reads.
        return instance(ATTENDANCE, "COMPLETED", "", UtilMap.map("employeeField_llpxvy5d_id, numberField_llpxvy5i, dateField_lluli8zb",
                List.of(userId), hours, ms(FIRST)));
    }

    private static Map summary(String userId, double hours, List<Map> rows) {
        // An approved, completed summary for MONTH, with hours and detail rows given by the
        // caller.
        return instance(SUMMARY, "COMPLETED", "agree", UtilMap.map("textField_lm5n9tjp, textField_lm5pchfd, employeeField_llqe7fgd_id,"
                + " numberField_lm5pnmvg, dateField_llqe7fg9, tableField_llqe7fgb", MONTH, userId, List.of(userId), hours, ms(FIRST), rows));
    }

    private static Map person(String userId, String marked) {
        return instance(PERSONS, "COMPLETED", "", UtilMap.map("employeeField_llpzbxhc_id, radioField_lmynhto8", List.of(userId), marked));
    }

    private static long ms(LocalDate date) {
        // Local midnight, which matches the detail row dates asserted in the summary test.
        return ms(date.atStartOfDay());
    }
}
