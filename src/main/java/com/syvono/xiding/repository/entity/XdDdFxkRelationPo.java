package com.syvono.xiding.repository.entity;

import com.syvono.base.BasePo;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 钉钉与纷享销客用户关系
 *
 */
@Entity
@Table(name = "xd_dd_fxk_relation")
@Data
@EqualsAndHashCode(callSuper = false)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class XdDdFxkRelationPo extends BasePo {
    /**
     * 钉钉ID
     */
    private String idDd;

    /**
     * 纷享销客ID
     */
    private String idFxxk;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 姓名
     */
    private String name;

    /**
     * 备注（关联失败原因）
     */
    private String remark;
}
