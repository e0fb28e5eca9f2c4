package com.syvono.xiding.repository.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.syvono.base.BasePo;

import java.util.Date;

import javax.persistence.Column;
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
 * 钉钉打卡记录
 *
 */
@Entity
@Table(name = "xd_fxk_dd_attendance")
@Data
@EqualsAndHashCode(callSuper = false)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class XdFxkDdAttendancePo extends BasePo {
    /**
     * 钉钉ID
     */
    private String idDd;

    /**
     * 姓名
     */
    @Column(name = "name")
    private String userName;

    /**
     * 纷享销客ID
     */
    @Column(name = "idFxxk")
    private String openUserId;

    /**
     * 打卡时间
     */
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date checkTime;

    /**
     * 打卡地点
     */
    private String checkAddress;

    /**
     * 备注
     */
    private String remark;

    /**
     * 是否外勤
     */
    private String outside;
}
