package com.syvono.xiding.service;

import java.util.Date;

/**
 * @Description 考勤同步接口
 **/

public interface XDService {

    /**
     * 审批完成增加考勤记录
     *
     */
    public void syncApprove(long startTime, long endTime, String processCode, String leaveType);

    /**
     * 同步考勤至宜搭(外出申请)
     *
     * @param page      页码
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    public void syncAttendance(int page, Date startTime, Date endTime);

    /**
     * 同步考勤至宜搭(出差申请)
     *
     * @param page      页码
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    public void syncAttendanceForCC(int page, Date startTime, Date endTime);
}
