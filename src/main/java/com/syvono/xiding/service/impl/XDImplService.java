/*
 * Copies completed DingTalk out-of-office and business-trip approvals into local records and then
 * writes matching DingTalk attendance check-ins, using check-ins pulled from the FXK client or
 * synthetic 09:00/18:00 punches. syncApprove lists approval instances, links each originator to an
 * FXK user through _syncUserInfo, and saves one record per period in _approveRecord.
 * _approveRecord then starts _attendanceSync for that record. syncAttendance and
 * syncAttendanceForCC page through the saved records, recursing one page at a time. Both
 * _attendanceRule overloads end each path: they skip check times already in the attendance table,
 * upload to DingTalk and store the written row.
 */
package com.syvono.xiding.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.syvono.Util.UtilDateTime;
import com.syvono.Util.UtilMap;
import com.syvono.Util.UtilMc;
import com.syvono.server.common.McException;
import com.syvono.server.fxiaoke.FXKConf;
import com.syvono.service.dingtalk.DDClient;
import com.syvono.service.dingtalk.DDClient_Attendance;
import com.syvono.service.dingtalk.DDClient_Contacts;
import com.syvono.service.dingtalk.DDClient_Workflow;
import com.syvono.service.dingtalk.DDService;
import com.syvono.service.fxiaoke.FXKClient;
import com.syvono.xiding.repository.dao.XdDdApproveRecordDao;
import com.syvono.xiding.repository.dao.XdDdFxkRelationDao;
import com.syvono.xiding.repository.dao.XdFxkDdAttendanceDao;
import com.syvono.xiding.repository.entity.XdDdApproveRecordPo;
import com.syvono.xiding.repository.entity.XdDdFxkRelationPo;
import com.syvono.xiding.repository.entity.XdFxkDdAttendancePo;
import com.syvono.xiding.server.XDConf;
import com.syvono.xiding.service.XDService;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class XDImplService implements XDService {

	private static final Logger log = LoggerFactory.getLogger(XDImplService.class);

	@Autowired
	private DDClient ddClient;

	@Autowired
	private DDClient_Workflow ddClient_workflow;

	@Autowired
	private DDClient_Contacts ddClient_contacts;

	@Autowired
	private DDClient_Attendance ddClient_attendance;

	@Autowired
	private DDService ddService;

	@Autowired
	private FXKClient fxkClient;

	@Autowired
	private FXKConf fxkConf;

	/**
	 * Saved approval periods; syncApprove skips instance IDs already stored here, and both paged
	 * attendance syncs read their users and periods from it.
	 */
	@Autowired
	private XdDdApproveRecordDao ddApproveRecordDao;

	/**
	 * Maps DingTalk user IDs to FXK open user IDs; rows with a non-blank remark are treated as
	 * unresolved and looked up again.
	 */
	@Autowired
	private XdDdFxkRelationDao ddFxkRelationDao;

	/**
	 * Attendance rows already written; every _attendanceRule call checks it by DingTalk ID plus
	 * check time before uploading.
	 */
	@Autowired
	private XdFxkDdAttendanceDao attendanceDao;

	/**
	 * Lists instances of template tmpCode in the time window, fetches each new one and turns every
	 * agreed instance into one or more approval records, with type only used as the stored label
	 * and for log lines.
	 */
	@Override
	public void syncApprove(long beginTime, long finishTime, String tmpCode, String type) {
		log.info("同步{}审批单: {} ~ {}", type, new Date(beginTime), new Date(finishTime));
		// Restricts the instance listing to the COMPLETED status.
		Map extInfo = UtilMap.map("statuses", new Object[] { Arrays.asList("COMPLETED") });
		// 获取要同步的实例链表
		List<String> dataList = ddClient_workflow.getInstanceIds_all(ddClient.getAccessToken(), tmpCode, beginTime,
						finishTime, extInfo);
		// 获取已存在的实例链表
		List<String> poList = ddApproveRecordDao.findAllByInstanceIdIn(dataList).stream()
											.map(item -> item.getInstanceId()).collect(Collectors.toList());
		// 获取需要同步的实例链表
		List<String> syncList = dataList.stream().filter(item -> !poList.contains(item)).collect(Collectors.toList());
		// Only unseen instance IDs are processed; an instance skipped below for a non-agree result
		// or an unresolved user saves nothing, so a later run over the same window looks at it
		// again.
		log.info("[{}] 实例列表, dataList = {}, poList = {}, syncList = {}", type,
						dataList.size(), poList.size(), syncList.size());

		syncList.forEach(instanceId -> {
			try {
				// Pauses 400 ms before each detail request; an interrupt is only printed and the
				// loop goes on.
				Thread.sleep(400);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Map record = ddClient_workflow.getProcessInstanceId(ddClient.getAccessToken(), instanceId);
			// 通过的审批才操作
			if (!"agree".equals(record.get("result"))) return;

			String userId = String.valueOf(record.get("originatorUserId"));
			// 用户信息关联
			XdDdFxkRelationPo userPo = _syncUserInfo(userId);
			// No FXK user means no record and no attendance for this instance.
			if (ObjectUtil.isNull(userPo)) return;

			String startTime = null;
			String endTime = null;
			List<Map> formComponentValues = (List<Map>) record.get("formComponentValues");
			// For the business-trip template each itinerary row becomes its own record, so three
			// rows give three records sharing one instanceId.
			if (tmpCode.equals(XDConf.TMP_CODE_CC)) {
				String schedule = (String) formComponentValues.stream()
								.filter(item -> "itinerary".equals(item.get("bizAlias"))).findAny().get().get("value");
				List<Map> itineraryList = (List<Map>) JSON.parse(schedule);
				for (Map itinerary : itineraryList) {
					List<Map> rowValue = (List<Map>) itinerary.get("rowValue");
					startTime = (String) rowValue.stream()
									.filter(item -> "startTime".equals(item.get("bizAlias"))).findAny().get().get("value");
					endTime = (String) rowValue.stream()
									.filter(item -> "endTime".equals(item.get("bizAlias"))).findAny().get().get("value");
					_approveRecord(instanceId, type, userPo, userId, startTime, endTime);
				}
			} else {
				// Other templates carry a single period in the startTime and finishTime fields.
				startTime = (String) formComponentValues.stream()
								.filter(item -> "startTime".equals(item.get("bizAlias"))).findAny().get().get("value");
				endTime = (String) formComponentValues.stream()
								.filter(item -> "finishTime".equals(item.get("bizAlias"))).findAny().get().get("value");

				_approveRecord(instanceId, type, userPo, userId, startTime, endTime);
			}
		});
	}

	/**
	 * 保存审批单
	 * @param instanceId - 实例ID
	 * @param type - 保存类型（外出|出差）
	 * @param userPo - 用户关系
	 * @param userId - 钉钉用户ID
	 * @param startTime - 开始时间
	 * @param endTime - 结束时间
	 */
	void _approveRecord(String instanceId, String type, XdDdFxkRelationPo userPo, String userId, String startTime, String endTime) {
		// Widens the period to whole days using the text before the first space, so a start of D
		// 14:30 becomes D 00:00:00 and an end on day E becomes E 23:59:59.
		Date sTime = UtilDateTime.parseDateTime(startTime.split(" ")[0] + " 00:00:00");
		Date eTime = UtilDateTime.parseDateTime(endTime.split(" ")[0] + " 23:59:59");
		XdDdApproveRecordPo approveRecordPo = XdDdApproveRecordPo.builder()
									.userId(userId).userName(userPo.getName()).openUserId(userPo.getIdFxxk())
									.instanceId(instanceId)
									.startTime(sTime)
									.endTime(eTime)
									.type(type)
									.build();
		// 出差审批匹配部门
		if (type.equals("出差")) {
			try {
				// Sets the marketing flag from a match against the one listed department ID; on
				// McException the flag keeps its builder default and the record is still saved.
				approveRecordPo.setMarketing(ddService.matchDepartment(ddClient.getAccessToken(), userId, Arrays.asList(37263540L)));
			} catch (McException e) {
				log.error(e.getMessage(), e);
			}
		}
		ddApproveRecordDao.save(approveRecordPo);
		log.info("同步出差和人员信息, {}, {}", userPo, approveRecordPo);
		// Runs after the save and passes the record's marketing flag, which decides whether
		// business-trip days get synthetic punches.
		_attendanceSync(sTime, eTime, userPo.getIdFxxk(), userId, type, approveRecordPo.isMarketing());
	}

	/**
	 * 同步钉钉和纷享的用户关系
	 * @param userId - 钉钉用户ID
	 * @return 用户信息
	 */
	private XdDdFxkRelationPo _syncUserInfo(String userId) {
		// Returns a relation only when it has an FXK ID, refreshing it from both services when
		// needed.
		XdDdFxkRelationPo userPo = ddFxkRelationDao.findByIdDd(userId);
		// A missing row or a non-blank remark, which is set after a failed FXK lookup, triggers a
		// fresh lookup.
		if (ObjectUtil.isNull(userPo) || StringUtils.isNotBlank(userPo.getRemark())) {
			Map userInfo_dd = null;
			try {
				userInfo_dd = ddClient_contacts.getUserInfoById(ddClient.getAccessToken(), userId);
			} catch (McException e) {
				log.error(e.getMessage(), e);
				// A failed DingTalk lookup returns null and saves nothing.
				return null;
			}
			XdDdFxkRelationPo relationPo = XdDdFxkRelationPo.builder()
										.idDd(userId)
										.name(String.valueOf(userInfo_dd.get("name"))).mobile(String.valueOf(userInfo_dd.get("mobile")))
										.build();
			// Copying id and createTime makes the save update the existing row instead of adding
			// one.
			if (ObjectUtil.isNotNull(userPo)) {
				relationPo.setId(userPo.id);
				relationPo.setCreateTime(userPo.getCreateTime());
			}
			try {
				// Uses the first FXK user found for the DingTalk mobile number.
				Map userInfo_fxk = (Map) fxkClient.getUserByMobile(fxkClient.getAccessToken(), fxkConf.getCorpId(),
										String.valueOf(userInfo_dd.get("mobile"))).get(0);
				relationPo.setIdFxxk(String.valueOf(userInfo_fxk.get("openUserId")));
			} catch (McException e) {
				// The error text goes into remark and idFxxk stays unset, so this call returns
				// null and the next call retries.
				relationPo.setRemark(e.getMessage());
				log.error(e.getMessage(), e);
			}
			userPo = relationPo;
			ddFxkRelationDao.save(relationPo);
		}

		if (StringUtils.isBlank(userPo.getIdFxxk())) return null;
		else return userPo;
	}

	/**
	 * Pulls FXK check-ins between sTime and eTime for users whose approval ends after sTime, 40
	 * records per page, and writes them through the rule-based overload.
	 */
	@Override
	public void syncAttendance(int page, Date sTime, Date eTime) {
		log.info("考勤同步第{}批: {} ~ {}", page, sTime, eTime);
		Page<XdDdApproveRecordPo> poPage = ddApproveRecordDao.findAllByEndTimeAfter(sTime, PageRequest.of(page, 40));
		if (poPage.isEmpty()) return; // 分页结束

		// Duplicates are removed only within this page; a user seen on a later page is fetched
		// again, and the attendance-table check stops repeat writes.
		List<XdDdApproveRecordPo> poList = poPage.getContent().stream()
				.filter(UtilMc.distinctByKey(XdDdApproveRecordPo::getOpenUserId)).collect(Collectors.toList());

		List<String> openUserIds = poList.stream().map(item -> item.getOpenUserId()).collect(Collectors.toList());
		List<Map> attendanceList = fxkClient.getAttendance_All(fxkClient.getAccessToken(), fxkConf.getCorpId(), sTime.getTime(), eTime.getTime(), openUserIds);

		log.info("同步人员数量 = {}, 考勤数量 = {}", openUserIds.size(), attendanceList.size());
		attendanceList.forEach(item -> {
			XdFxkDdAttendancePo attendancePo = JSON.parseObject(JSON.toJSONString(item), XdFxkDdAttendancePo.class);
			// Gives each check-in the DingTalk ID of the first record in this page with the same
			// open user ID.
			attendancePo.setIdDd(poList.stream().filter(row -> row.getOpenUserId().equals(attendancePo.getOpenUserId())).findAny().get().getUserId());
			_attendanceRule(attendancePo);
		});

		// Each further page adds one level of recursion.
		if (!poPage.isLast()) {
			syncAttendance(poPage.getNumber()+1, sTime, eTime);
		}
	}

	/**
	 * 同步出差外出考勤
	 * @param sTime - 开始时间
	 * @param eTime - 结束时间
	 * @param openUserId - 纷享用户ID
	 * @param ddUserId - 钉钉用户ID
	 * @param type - 同步类型
	 * @param marketing - 是否市场人员（外出为false）
	 */
	private void _attendanceSync(Date sTime, Date eTime, String openUserId, String ddUserId, String type, boolean marketing) {
		// Never syncs past now: the period is cut at the earlier of eTime and the current time.
		Date syncTime = eTime.after(new Date()) ? new Date() : eTime;
		if (sTime.after(syncTime) || StringUtils.isBlank(openUserId)) {
			return;
		}
		if (type.equals("外出")) {
			// 外出不跨月
			if (sTime.getMonth() != eTime.getMonth()) {
				// The month comparison ignores the year; a start in one month and an end in the
				// next moves the start to 00:00 on the first day of the end month.
				sTime = new Date(eTime.getYear(), eTime.getMonth(), 1);
			}
			// 外出同步
			List<Map> attendanceList = fxkClient.getAttendance_All(fxkClient.getAccessToken(), fxkConf.getCorpId(),
					sTime.getTime(), eTime.getTime(), Arrays.asList(openUserId));
			// The FXK query runs to eTime, not syncTime.
			log.info("后补人员 = {}, 考勤数量 = {}", openUserId, attendanceList.size());
			attendanceList.forEach(item -> {
				XdFxkDdAttendancePo attendancePo = JSON.parseObject(JSON.toJSONString(item), XdFxkDdAttendancePo.class);
				attendancePo.setIdDd(ddUserId);
				_attendanceRule(attendancePo);
			});
		} else if (marketing) {
			// 市场人员每天早九晚六
			LocalDateTime ssTime = UtilDateTime.convertToLocalDateTimeFromDate(sTime);
			// One synthetic day per loop from the start of the period until syncTime; a three-day
			// trip ending before now gives three days.
			while (ssTime.isBefore(UtilDateTime.convertToLocalDateTimeFromDate(syncTime))) {
				log.info("出差后补 = {}, 考勤时间 = {}", ddUserId, ssTime);
				// Each call writes 09:00 and then, through its own recursion, 18:00 of that day.
				_attendanceRule(ddUserId, ddFxkRelationDao.findByIdDd(ddUserId).getName(), UtilDateTime.formatLocalDate(ssTime.toLocalDate()) + " 09:00:00");
				ssTime = ssTime.plusDays(1);
			}
		}
	}

	/**
	 * 按规则写入考勤
	 * @param attendancePo - 考勤信息
	 */
	private void _attendanceRule(XdFxkDdAttendancePo attendancePo) {
		// 考勤
		long check = attendancePo.getCheckTime().getTime();
		// Moves the check time onto a 09:00 or 18:00 slot: hours 0–4 go to 18:00 of the previous
		// day, 5–10 to 09:00, 16–23 to 18:00, and 11–15 keep the exact time.
		int hour = attendancePo.getCheckTime().getHours();

		// 规则: 11点前打卡
		if (hour < 11) {
			// 规则: 5点前: 看作前一天晚上打卡
			if (hour < 5) {
				// Subtracting hour+1 hours always lands on the previous day: a 02:30 punch minus 3
				// hours is 23:30 the day before, which becomes that day's 18:00.
				check = UtilDateTime.parseDateTime(UtilDateTime.formatDate(new Date(attendancePo.getCheckTime().getTime() - ((hour+1)*60*60*1000))) + " 18:00:00").getTime();
			} else {
				check = UtilDateTime.parseDateTime(UtilDateTime.formatDate(attendancePo.getCheckTime()) + " 09:00:00").getTime();
			}
		}
		// 规则: 16点后打卡
		if (hour >= 16) {
			check = UtilDateTime.parseDateTime(UtilDateTime.formatDate(attendancePo.getCheckTime()) + " 18:00:00").getTime();
		}

		try {
			// 考勤已存在
			boolean hasRecord = attendanceDao.existsByIdDdAndCheckTimeEquals(attendancePo.getIdDd(),
					attendancePo.getCheckTime());
			// The existence check uses the original check time, not the adjusted one.
			if (hasRecord) {
				log.info("存在考勤, {}, {}", attendancePo.getUserName(), attendancePo.getCheckTime());
				return;
			}

			// 检查是否已经有考勤记录
			if (check == attendancePo.getCheckTime().getTime()) {
				// Only unadjusted check times reach here; any DingTalk record from that time to
				// 05:00 next day stops the upload so existing punches are kept.
				String sTime = UtilDateTime.formatDateTime(attendancePo.getCheckTime());
				String eTime = UtilDateTime.formatLocalDate(
								UtilDateTime.convertToLocalDateTimeFromDate(attendancePo.getCheckTime()).plusDays(1).toLocalDate()) + " 05:00:00";
				List records = ddClient_attendance.listAttendanceRecord(ddClient.getAccessToken(), Arrays.asList(attendancePo.getIdDd()), sTime, eTime);
				if (records.size() > 0) {
					log.info("避免覆盖, {}, {}, {}, {}", attendancePo.getUserName(), sTime, eTime, records.size());
					return;
				}
			}

			// 写入考勤
			String ss = "纷享销客同步: " + UtilDateTime.formatDateTime(attendancePo.getCheckTime());
			ddClient_attendance.uploadAttendanceRecord(ddClient.getAccessToken(), attendancePo.getIdDd(),
					ss, "纷享销客同步", null, check);
			attendancePo.setRemark("同步成功");
			attendanceDao.save(attendancePo);
			log.info("写入考勤, {}, {}", attendancePo.getUserName(), attendancePo.getCheckTime());
		} catch (McException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * For marketing business-trip records ending after sTime, 50 per page, writes synthetic 09:00
	 * and 18:00 punches for each day where the record overlaps the sTime–eTime window.
	 */
	@Override
	public void syncAttendanceForCC(int page, Date sTime, Date eTime) {
		Page<XdDdApproveRecordPo> poPage = ddApproveRecordDao.findAllByEndTimeAfterAndTypeAndMarketing(
			sTime, "出差", true, PageRequest.of(page, 50));

		List<XdDdApproveRecordPo> poList = poPage.getContent();
		poList.forEach(po -> {
			// 头尾修正
			Date ssTime = sTime.before(po.getStartTime()) ? po.getStartTime() : sTime;
			Date eeTime = eTime.after(po.getEndTime()) ? po.getEndTime() : eTime;

			// 拼接考勤
			if (ssTime.after(eeTime)) return;
			log.info("同步出差记录考勤, {}, {} ~ {}", ddFxkRelationDao.findByIdDd(po.getUserId()).getName(), ssTime, eeTime);
			// Steps over day-of-month numbers and builds each date from ssTime's year and eeTime's
			// month, so days 3 to 5 of one month give three dates.
			for (int day = ssTime.getDate(); day <= eeTime.getDate(); day++) {
				_attendanceRule(po.getUserId(), ddFxkRelationDao.findByIdDd(po.getUserId()).getName(), UtilDateTime.formatDate(new Date(ssTime.getYear(), eeTime.getMonth(), day)) + " 09:00:00");
			}
		});

		// An empty page counts as last, so the recursion stops there.
		if (!poPage.isLast()) {
			syncAttendanceForCC(poPage.getNumber()+1, sTime, eTime);
		}
	}

	/**
	 * 按规则写入考勤
	 * @param ddUserId - 钉钉用户ID
	 * @param ddName - 用户名称
	 * @param date - 打卡时间
	 */
	private void _attendanceRule(String ddUserId, String ddName, String date) {
		// 考勤
		XdFxkDdAttendancePo attendancePo = XdFxkDdAttendancePo.builder()
				.idDd(ddUserId)
				.checkTime(UtilDateTime.parseDateTime(date))
				.userName(ddName)
				.build();

		// Writes one synthetic punch at exactly the given time, with no slot adjustment and no
		// DingTalk lookup.
		try {
			// 考勤已存在
			boolean hasRecord = attendanceDao.existsByIdDdAndCheckTimeEquals(attendancePo.getIdDd(),
					attendancePo.getCheckTime());
			if (hasRecord) {
				log.info("存在考勤, {}, {}", attendancePo.getUserName(), attendancePo.getCheckTime());
				return;
			}

			// 写入考勤
			String ss = "出差考勤同步: " + UtilDateTime.formatDateTime(attendancePo.getCheckTime());
			ddClient_attendance.uploadAttendanceRecord(ddClient.getAccessToken(), attendancePo.getIdDd(),
					ss, "出差考勤同步", null, attendancePo.getCheckTime().getTime());
			attendancePo.setRemark("同步成功");
			attendanceDao.save(attendancePo);
			log.info("写入考勤, {}, {}", attendancePo.getUserName(), attendancePo.getCheckTime());
		} catch (McException e) {
			log.error(e.getMessage(), e);
		}

		// 上午打卡后补写下午打卡
		if (date.endsWith(" 09:00:00")) {
			// Runs once for a 09:00 input; the early return for an existing record also skips it,
			// while a failed upload does not.
			_attendanceRule(ddUserId, ddName, date.replace(" 09:00:00", " 18:00:00"));
		}
	}
}
