/*
 * Spring Data repository for approval records. Each query below is derived from its method name,
 * and the interface-level @Transactional wraps every call in a transaction.
 */
package com.syvono.xiding.repository.dao;

import com.syvono.xiding.repository.entity.XdDdApproveRecordPo;

import java.util.Date;
import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

@Transactional
public interface XdDdApproveRecordDao extends JpaRepository<XdDdApproveRecordPo, Long> {

    List<XdDdApproveRecordPo> findAllByInstanceIdIn(List<String> instanceId);

    /**
     * After and Before are strict comparisons, so a row whose startTime or endTime equals the
     * given bound is excluded. Rows with a null openUserId are excluded as well.
     */
    List<XdDdApproveRecordPo> findAllByStartTimeAfterAndEndTimeBeforeAndOpenUserIdIsNotNull(Date startTime, Date endTime);

    Page<XdDdApproveRecordPo> findAllByEndTimeAfter(Date endTime, Pageable pageable);

    Page<XdDdApproveRecordPo> findAll(Pageable pageable);

    Page<XdDdApproveRecordPo> findAllByOpenUserId(String openUserId,Pageable pageable);

    Page<XdDdApproveRecordPo> findAllByEndTimeAfterAndTypeAndMarketing(Date endTime, String type, boolean marketing, Pageable pageable);
}
