package com.syvono.xiding.service;

import java.util.Map;

/**
 * @Description 工时接口
 **/

public interface GSClient {
    /**
     * 汇总工时
     */
    void collectMonthReport();

    /**
     * 汇总异常工时
     * @return 是否存在考勤汇总数据
     */
    boolean exceptionMonthReport();

    /**
     * 工时汇总校验
     * @param ydUserId 人员id
     * @param details  填报详情
     */
    void validateManHour(String ydUserId, Map<String, String> details);

    /**
     * 工时消息提醒
     */
    void noticeTemplate(boolean isAdmin);
}
