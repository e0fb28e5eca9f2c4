/*
 * Looks up relation rows by idDd or by name. Each finder returns a single row, or null when none
 * matches.
 */
package com.syvono.xiding.repository.dao;

import com.syvono.xiding.repository.entity.XdDdFxkRelationPo;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;

@Transactional
public interface XdDdFxkRelationDao extends JpaRepository<XdDdFxkRelationPo, Long> {

    XdDdFxkRelationPo findByIdDd(String idDd);

    XdDdFxkRelationPo findByName(String name);
}
