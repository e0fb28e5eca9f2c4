/*
 * Builds and checks monthly man-hour forms from daily hour entries and attendance summaries,
 * starting approval processes through ydClient and reading form rows through ydService.
 * collectMonthReport groups daily entries in a date range by user and starts one summary per user
 * per month. exceptionMonthReport compares each attendance summary with the user's approved
 * man-hour summary and starts an exception form when the hours differ or no summary exists. Both
 * hold one lock, and both skip users who already have a form for the month, which lets the
 * scheduler call them daily. validateManHour caps hours per day at 8, and noticeTemplate creates
 * one reminder record per listed person.
 */
package com.syvono.xiding.service.impl;

import com.alibaba.fastjson.JSON;
import com.syvono.Util.UtilDateTime;
import com.syvono.Util.UtilMap;
import com.syvono.Util.UtilMc;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.common.McException;
import com.syvono.service.aliwork.YDClient;
import com.syvono.service.aliwork.YDService;
import com.syvono.xiding.service.GSClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.HashedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description 宜搭工时接口实现
 **/

@Service
public class GSImplClient implements GSClient {
    private static final Logger log = LoggerFactory.getLogger(GSImplClient.class);
    /**
     * Shared monitor for collectMonthReport and exceptionMonthReport, so the two never run at once
     * within one instance; validateManHour and noticeTemplate do not take it.
     */
    private final Object lock = new Object[0];

    @Autowired
    private YDClient ydClient;
    @Autowired
    private YDService ydService;


    @Override
    public void collectMonthReport() {

        // The lock covers the whole query-and-start loop, so a concurrent exceptionMonthReport
        // waits until every summary has been started.
        synchronized (lock) {

            // 6号-次月的数据
            long sStart = UtilDateTime.parseDateTime(UtilDateTime.firstDayOfNextMonth(new Date())).getTime();
            long sEnd = UtilDateTime.parseDateTime(UtilDateTime.lastDayOfNextMonth(new Date())).getTime();

            // Rows are flattened to their formData maps. dataList keeps every entry in the range
            // and is reused below to gather each user's details.
            List<Map> dataList = ydService.queryAllFormData(YDParam
                            .builder()
                            .formUuid("FORM-L8966281J9RDFKMOEEUDP92ITHFF3YL1JCULL0")
                            .searchFieldJson(JSON.toJSONString(UtilMap.map(
                                    "dateField_llucjaqc", new Object[]{Arrays.asList(sStart, sEnd)})))
                            .build(), false)
                    .stream()
                    .map(i -> (Map) i.get("formData")).collect(Collectors.toList());

            // One row per user id drives the loop and supplies the header fields. Other rows for
            // the same user reach the summary only through the detail stream.
            List<Map> formList = dataList.stream()
                    .filter(UtilMc.distinctByKey(map -> map.get("textField_lm4nch8r"))).collect(Collectors.toList());

            EXIT_LOOP:
            for (Map tData : formList) {

                // The user id field must be present, because toString on a missing value throws
                // and ends the whole run.
                String tUserId = tData.get("textField_lm4nch8r").toString();

                // 判断该用户是否填报过
                String ymText = UtilDateTime.format(new Date(sStart), "yyyy-MM");

                long total = ydClient.queryData(YDParam.builder()
                                .formUuid("FORM-TD966Z81I9ODTCY66GH345S03VW03JJF6EQLL5")
                                .searchFieldJson(JSON.toJSONString(UtilMap.map(
                                        "textField_lm5n9tjp, textField_lm5pchfd", ymText, tUserId)))
                                .build(), YDConf.FORM_QUERY.retrieve_search_form)
                        .getTotalCount();
                // An existing summary for this month and user skips the user, which keeps repeated
                // runs from starting a second summary.
                if (total > 0L) {
                    continue EXIT_LOOP;
                }

                // 基础内容
                Map formData = UtilMap.map("dateField_llqe7fg9, employeeField_llqe7fgd, textField_llugjn6g," +
                                " textField_llugjn6i, textField_lm5n9tjp, textField_lm5pchfd",
                        sStart, tData.get("employeeField_lm4n9bhf_id"), tData.get("textField_llomwm9a")
                        , tData.get("textField_llomwm9b"), ymText, tUserId);

                // AtomicReference lets the lambda below add to the total, since a plain local
                // cannot be reassigned inside it. For example, entries of 3.5 and 4.5 hours give
                // 8.0.
                AtomicReference<Float> totalHour = new AtomicReference<>(0f);
                // 遍历该用户填报信息，形成子表数据
                List<Map> details = dataList.stream()
                        .filter(map -> tUserId.equals(map.get("textField_lm4nch8r")))      // 指定用户
                        .map(map -> {
                            totalHour.updateAndGet(v -> v + UtilMap.getFloat(map, "numberField_llucjaqe"));    // 累计工时
                            // Each detail copies fields from the entry under new keys, with source
                            // keys listed in the same order as the targets, and the entry's hours
                            // feed two detail fields.
                            return UtilMap.map("dateField_llvxfc4i, dateField_llvxfc4k, textField_llugjn6c, textField_llugjn6e," +
                                            " numberField_llqe7fgf, numberField_lm5pnmvi, textField_lm5rguwu, numberField_lm8i275h," +
                                            " numberField_llun9w37, numberField_lm8i275h, textField_lm7cfak9",
                                    "dateField_llqei2jn, dateField_llvostcl, textField_llucjaqg, textField_llucjaql," +
                                            " numberField_llucjaqe, numberField_llucjaqe, textField_lm5rguwu, numberField_lm8i275h," +
                                            " numberField_llun9w37, numberField_lm8i275h, textField_lm7cfak9",
                                    map);
                        }).collect(Collectors.toList());
                // The same total fills both header hour fields. exceptionMonthReport later
                // compares numberField_lm5pnmvg against the attendance hours.
                formData.put("numberField_lm5n9tjo", totalHour.get());
                formData.put("numberField_lm5pnmvg", totalHour.get());

                // Details are ordered by their start date read as a millisecond number, so every
                // detail needs a numeric value there or parseLong throws.
                Collections.sort(details, Comparator.comparingLong(map -> Long.parseLong(String.valueOf(map.get("dateField_llvxfc4i")))));
                formData.put("tableField_llqe7fgb", details);

                // 提交操作
                YDParam ydParam = YDParam.builder()
                        .formUuid("FORM-TD966Z81I9ODTCY66GH345S03VW03JJF6EQLL5")
                        .processCode("TPROC--TD966Z81I9ODTCY66GH345S03VW03KJF6EQLL6").formDataJson(JSON.toJSONString(formData))
                        .userId(tUserId).build();
                // The process is started under the user's own id, once per user not yet
                // summarized.
                ydClient.operateData(ydParam, YDConf.FORM_OPERATION.start);
            }
        }
    }

    @Override
    public boolean exceptionMonthReport() {
        // Uses the same lock and the same date range as collectMonthReport.
        synchronized (lock) {

            // 6号-次月的数据
            long sStart = UtilDateTime.parseDateTime(UtilDateTime.firstDayOfNextMonth(new Date())).getTime();
            long sEnd = UtilDateTime.parseDateTime(UtilDateTime.lastDayOfNextMonth(new Date())).getTime();

            // Reads the attendance summary rows in the range, where each row carries one user's
            // attendance hours.
            List<Map> dataList_xz = ydService.queryAllFormData(YDParam
                            .builder()
                            .formUuid("FORM-3J866L81SSMDFKAGDVFJRDUK3TUW37K70MOLL9")
                            .searchFieldJson(JSON.toJSONString(UtilMap.map(
                                    "dateField_lluli8zb", new Object[]{Arrays.asList(sStart, sEnd)})))
                            .build(), false)
                    .stream()
                    .map(i -> (Map) i.get("formData")).collect(Collectors.toList());
            // No attendance rows returns false, which keeps Time_Period_6 from marking the month
            // as approved.
            if (dataList_xz.size() == 0) {
                return false;
            }

            // Reads the man-hour summaries in the same range, including their approval state. Each
            // row's nested data map is merged into the row, so approvedResult, processInstanceId
            // and the form fields are all read from one map.
            List<Map> dataList_hz = ydService.queryAllFormData(YDParam
                            .builder()
                            .formUuid("FORM-TD966Z81I9ODTCY66GH345S03VW03JJF6EQLL5")
                            .searchFieldJson(JSON.toJSONString(UtilMap.map(
                                    "dateField_llqe7fg9", new Object[]{Arrays.asList(sStart, sEnd)})))
                            .build(), true)
                    .stream()
                    .map(i -> {
                        // 修复主表数据提升处理
                        Map map = (Map) i.get("data");
                        i.putAll(map);
                        return i;
                    }).collect(Collectors.toList());

            EXIT_LOOP:
            for (Map data : dataList_xz) {

                // The employee field is a list and its first id names the user, so an empty list
                // throws.
                float attendanceHour = UtilMap.getFloat(data, "numberField_llpxvy5i");
                String userId = ((List<String>) data.get("employeeField_llpxvy5d_id")).get(0);

                // 月度考勤工时是否与提交一致
                Optional summary = dataList_hz.stream().filter(map -> userId.equals(map.get("textField_lm5pchfd"))).findAny();
                if (summary.isPresent()) {

                    Map form = (Map) summary.get();
                    // 通过 && 考勤不一致 && 异常尚未填写
                    if ("agree".equals(form.get("approvedResult"))
                            && attendanceHour != UtilMap.getFloat(form, "numberField_lm5pnmvg")) {

                        // The search fields are copied from the summary's month and user, and an
                        // existing exception form for that pair skips the user.
                        long total = ydClient.queryData(
                                YDParam.builder()
                                        .formUuid("FORM-8Y866XB1G4NDRF8RCHWJRB5EQPI13TD3I8ULLT")
                                        .searchFieldJson(JSON.toJSONString(
                                                UtilMap.map("textField_lm5n9tjp, textField_lm5pchfd", "textField_lm5n9tjp, textField_lm5pchfd", form)))
                                        .build(), YDConf.FORM_QUERY.retrieve_search_form).getTotalCount();

                        if (total > 0L) {
                            continue EXIT_LOOP;
                        }

                        // Header values are copied from the approved summary, including its
                        // submitted total, and the attendance hours are added next.
                        Map formData = UtilMap.map("dateField_llu8im27, employeeField_llu8im2a, textField_llujr4wm, textField_llujr4wn," +
                                        " numberField_lm5qn2sf, textField_lm5n9tjp, textField_lm5pchfd, numberField_lm5ntjsu",
                                "dateField_llqe7fg9, employeeField_llqe7fgd_id, textField_llugjn6g, textField_llugjn6i," +
                                        " numberField_lm5qn2sf, textField_lm5n9tjp, textField_lm5pchfd, numberField_lm5pnmvg",
                                form);   // 基础内容
                        formData.put("numberField_llu8im2e", attendanceHour);    // 考勤工时

                        // 遍历该用户填报信息，形成子表数据
                        log.info("异常记录, {}", JSON.toJSONString(formData));
                        List<Map> details = (List<Map>) form.get("tableField_llqe7fgb");
                        // 子表返回50条时可能未取全，走专门接口查询
                        if (details.size() == 50) {
                            // The full detail list is fetched by the summary's processInstanceId;
                            // a list shorter than 50 is used as returned.
                            details = ydService.queryDetails(YDParam.builder()
                                    .formUuid("FORM-TD966Z81I9ODTCY66GH345S03VW03JJF6EQLL5")
                                    .formInstanceId(form.get("processInstanceId").toString())
                                    .tableFieldId("tableField_llqe7fgb").build());
                        }
                        // Each summary detail becomes an exception detail, with the submitted
                        // hours feeding two target fields.
                        formData.put("tableField_llu8im28", details.stream()
                                .map(i -> UtilMap.map("dateField_llvz24wf, dateField_llvz24wh, textField_llujr4wj, textField_llujr4wk," +
                                                " numberField_llu8im2c, numberField_lm5ntjsw, textField_lm5rguwu, textField_lm7cfak9," +
                                                " numberField_llun9w37, numberField_lm8i275h",
                                        "dateField_llvxfc4i, dateField_llvxfc4k, textField_llugjn6c, textField_llugjn6e," +
                                                " numberField_lm5pnmvi, numberField_lm5pnmvi, textField_lm5rguwu, textField_lm7cfak9," +
                                                " numberField_llun9w37, numberField_lm8i275h", i))
                                .collect(Collectors.toList()));

                        // 提交操作
                        YDParam ydParam = YDParam.builder()
                                .formUuid("FORM-8Y866XB1G4NDRF8RCHWJRB5EQPI13TD3I8ULLT")
                                .processCode("TPROC--8Y866XB1G4NDRF8RCHWJRB5EQPI13UD3I8ULLU").formDataJson(JSON.toJSONString(formData))
                                .userId(userId).build();
                        // Started under the attendance user's id, once per approved summary whose
                        // hours do not match.
                        ydClient.operateData(ydParam, YDConf.FORM_OPERATION.start);
                    }
                } else {

                    // 判断该用户是否填报过
                    String ymDate = UtilDateTime.format(new Date(UtilMap.getLong(data, "dateField_lluli8zb")), "yyyy-MM");
                    long total = ydClient.queryData(
                            YDParam.builder()
                                    .formUuid("FORM-8Y866XB1G4NDRF8RCHWJRB5EQPI13TD3I8ULLT")
                                    .searchFieldJson(JSON.toJSONString(
                                            UtilMap.map("textField_lm5n9tjp, textField_lm5pchfd", ymDate, userId)))
                                    .build(), YDConf.FORM_QUERY.retrieve_search_form).getTotalCount();
                    if (total > 0L) {
                        continue EXIT_LOOP;
                    }

                    // The header comes from the attendance row, and the submitted-hours field is
                    // set to an empty string because no summary exists.
                    Map formData = UtilMap.map("dateField_llu8im27, employeeField_llu8im2a, textField_llujr4wm, textField_llujr4wn, numberField_llu8im2e",
                            "dateField_lluli8zb, employeeField_llpxvy5d_id, textField_llpxvy5k, textField_llpxvy5l, numberField_llpxvy5i", data);
                    formData.putAll(UtilMap.map("textField_lm5n9tjp, textField_lm5pchfd, numberField_lm5ntjsu", ymDate, userId, ""));

                    // 提交操作
                    YDParam ydParam = YDParam.builder()
                            .formUuid("FORM-8Y866XB1G4NDRF8RCHWJRB5EQPI13TD3I8ULLT")
                            .processCode("TPROC--8Y866XB1G4NDRF8RCHWJRB5EQPI13UD3I8ULLU").formDataJson(JSON.toJSONString(formData))
                            .userId(userId).build();
                    ydClient.operateData(ydParam, YDConf.FORM_OPERATION.start);
                }
            }
        }
        // true only says that attendance rows existed; it does not depend on how many forms were
        // started or skipped.
        return true;
    }


    @Override
    public void validateManHour(String ydUserId, Map<String, String> details) {
        // details maps each date to the hours being submitted for it. Each date is checked against
        // the entries already stored for this user and date.
        for (String date : details.keySet()) {
            List<Map> dataList = ydService.queryAllFormData(YDParam
                            .builder()
                            .formUuid("FORM-L8966281J9RDFKMOEEUDP92ITHFF3YL1JCULL0")
                            .searchFieldJson(JSON.toJSONString(UtilMap.map(
                                    "textField_lm4nch8r, textField_lm7cfak9",
                                    ydUserId, date)))
                            .build(), false).stream()
                    .map(i -> (Map) i.get("formData")).collect(Collectors.toList());
            // With no stored entry only the submitted value counts, so 8.5 fails while exactly 8
            // passes.
            if (dataList.size() == 0) {
                if (UtilMap.getFloat(details, date) > 8f) {
                    McException.exceptionAccess(date + " 累计填报工时已超过8h!");
                }
                continue;
            }
            // Starts from the submitted hours and adds stored entries one at a time. Submitting 3
            // with stored 4 and 2 gives 7, then 9, so the check fires at the second stored row.
            float hour = UtilMap.getFloat(details, date);

            for (Map data : dataList) {
                hour += UtilMap.getFloat(data, "numberField_llucjaqe");
                if (hour > 8f) {
                    McException.exceptionAccess(date + " 累计填报工时已超过8h!");
                }
            }
        }
    }


    @Override
    public void noticeTemplate(boolean isAdmin) {
        // 管理员提醒时只查询标记的人员，否则查询全部人员
        Map conditionMap = isAdmin ?
                UtilMap.map("radioField_lmynhto8", "是") : new HashedMap<>();
        List<Map> dataList = ydService.queryAllFormData(YDParam
                        .builder()
                        .formUuid("FORM-IH966T61S6ND3ZHX6WEK2DFHHWLD3W44DMOLL0")
                        .searchFieldJson(JSON.toJSONString(
                                conditionMap))
                        .build(), false);

        // One timestamp is taken before the loop, so every notice in a call carries the same time.
        long timestamp = new Date().getTime();
        // isAdmin selects both the type and the body text, and the title is the type behind a
        // fixed prefix.
        String type = isAdmin ? "异常完成提醒" : "工时填报提醒";
        String title = "【系统通知】" + type;
        String content = isAdmin ? "全部异常工时修改已审批完成，谢谢！" : "请您及时填写本月的工时，谢谢！";
        // Builds one notice row per person, addressed to that row's employee id.
        List<Map> formList = dataList.stream().map((item) -> {

            Map formData = (Map) item.get("formData");
            return UtilMap.map("employeeField_lmymvs91, dateField_lmymvs93, radioField_lmymvs9j, textField_lmymvs95, textareaField_lmymvs99",
                    formData.get("employeeField_llpzbxhc_id"), timestamp, type, title, content);
        }).collect(Collectors.toList());

        formList.forEach(i -> {
            // 提交操作
            YDParam ydParam = YDParam.builder()
                    .formUuid("FORM-TP866D914SEE7WPKF5LHS7P0LXXZ1QE3TMYMLJ")
                    .formDataJson(JSON.toJSONString(i)).build();
            // Records are created one at a time, so a failure stops the loop and leaves the later
            // rows unsent.
            ydClient.operateData(ydParam, YDConf.FORM_OPERATION.create);
        });
    }

}
