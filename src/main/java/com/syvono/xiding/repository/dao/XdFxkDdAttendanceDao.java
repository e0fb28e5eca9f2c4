/*
 * Stores punch records. The finder reports whether a row already holds the same idDd with an equal
 * checkTime.
 */
package com.syvono.xiding.repository.dao;

import com.syvono.xiding.repository.entity.XdFxkDdAttendancePo;

import java.util.Date;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;

@Transactional
public interface XdFxkDdAttendanceDao extends JpaRepository<XdFxkDdAttendancePo, Long> {

    boolean existsByIdDdAndCheckTimeEquals(String idDd, Date checkTime);
}
