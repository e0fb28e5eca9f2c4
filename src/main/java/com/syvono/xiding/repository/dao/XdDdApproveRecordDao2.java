package com.syvono.xiding.repository.dao;

import com.syvono.xiding.repository.entity.XdDdApproveRecordPo;

import java.util.Date;

import javax.transaction.Transactional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.CrudRepository;

@Transactional
public interface XdDdApproveRecordDao2 extends CrudRepository<XdDdApproveRecordPo, Long> {

    Page<XdDdApproveRecordPo> findAllByEndTimeAfter(Date endTime, Pageable pageable);

    Page<XdDdApproveRecordPo> findAll(Pageable pageable);

    Page<XdDdApproveRecordPo> findAllByOpenUserId(String openUserId,Pageable pageable);

    /**
     * Only records ending strictly after endTime that match both the type and the marketing flag
     * are returned.
     */
    Page<XdDdApproveRecordPo> findAllByEndTimeAfterAndTypeAndMarketing(Date endTime, String type, boolean marketing, Pageable pageable);
}
