package com.syvono.xiding.repository.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.syvono.base.BasePo;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 钉钉审批记录（出差行程、外出）
 *
 */
@Entity
@Table(name = "xd_dd_approve_record")
@Data
@EqualsAndHashCode(callSuper = false)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class XdDdApproveRecordPo extends BasePo {
    /**
     * 钉钉用户ID
     */
    private String userId;

    /**
     * 姓名
     */
    private String userName;

    /**
     * 纷享销客ID
     */
    private String openUserId;

    /**
     * 审批实例ID
     */
    private String instanceId;

    /**
     * 开始时间
     */
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date startTime;

    /**
     * 结束时间
     */
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date endTime;

    /**
     * 类型（外出|出差）
     */
    private String type;

    /**
     * 是否市场人员
     */
    private boolean marketing;
}
