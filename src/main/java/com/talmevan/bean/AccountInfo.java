/*
 * Carries one message record as a plain data holder: sender and receiver, each with a user id, a
 * unit id and a unit name, plus topic, description, times and a status pair. Nothing is computed
 * or checked. Callers fill it either through the fifteen-argument constructor or through the
 * no-argument constructor followed by setters, and read it back through the getters.
 */
package com.talmevan.bean;

/**
 * 公告信息
 */

public class AccountInfo {
	/** 消息主题 */
	public String msgTopic;
	/** 消息接收时间 */
	private String msgGetTime;
	/** 消息描述内容 */
	private String msgDesc;
	/** 接收人id */
	private int msgReceUID;
	/** 接收人的单位id */
	private int msgReceUnit;
	/** 接收人的单位名称 */
	private String msgReceUnitName;
	/** 消息生成日期 */
	private String msgSendDate;
	/** 发送人姓名 */
	private String msgSendName;
	/** 消息发送时间 */
	private String msgSendTime;
	/** 发送人ID */
	private int msgSendUID;
	/** 发送人单位id */
	private int msgSendUnit;
	/** 发送人单位名称 */
	private String msgSendUnitName;
	/**
	 * noticeID has no comment of its own. It is an int like the user and unit ids, so a record
	 * that is never given a value reads 0 here, the same as a real zero.
	 */
	private int noticeID;
	/** 消息状态编码 */
	private String status;
	/** 消息状态描述 */
	private String statusName;

	/**
	 * Leaves every String field null and every int field 0, and the getters return those defaults
	 * until the matching setter runs.
	 */
	public AccountInfo() {
		super();
	}

	/**
	 * Arguments are taken by position and many share a type, so swapping two Strings or two ints
	 * still compiles and silently stores each value under the other field. The parameter order
	 * follows the field declarations.
	 */
	public AccountInfo(String msgTopic, String msgGetTime, String msgDesc, int msgReceUID, int msgReceUnit,
			String msgReceUnitName, String msgSendDate, String msgSendName, String msgSendTime, int msgSendUID,
			int msgSendUnit, String msgSendUnitName, int noticeID, String status, String statusName) {
		super();
		// msgTopic is public, so other code can also assign it directly without setMsgTopic. Both
		// routes write the same field.
		this.msgTopic = msgTopic;
		this.msgGetTime = msgGetTime;
		this.msgDesc = msgDesc;
		this.msgReceUID = msgReceUID;
		this.msgReceUnit = msgReceUnit;
		this.msgReceUnitName = msgReceUnitName;
		this.msgSendDate = msgSendDate;
		this.msgSendName = msgSendName;
		this.msgSendTime = msgSendTime;
		this.msgSendUID = msgSendUID;
		this.msgSendUnit = msgSendUnit;
		this.msgSendUnitName = msgSendUnitName;
		this.noticeID = noticeID;
		// status and statusName are stored independently. Nothing here keeps the name in step with
		// the code, so callers must set both together.
		this.status = status;
		this.statusName = statusName;
	}

	public String getMsgTopic() {
		return msgTopic;
	}

	public void setMsgTopic(String msgTopic) {
		this.msgTopic = msgTopic;
	}

	public String getMsgGetTime() {
		return msgGetTime;
	}

	public void setMsgGetTime(String msgGetTime) {
		this.msgGetTime = msgGetTime;
	}

	public String getMsgDesc() {
		return msgDesc;
	}

	public void setMsgDesc(String msgDesc) {
		this.msgDesc = msgDesc;
	}

	public int getMsgReceUID() {
		return msgReceUID;
	}

	public void setMsgReceUID(int msgReceUID) {
		this.msgReceUID = msgReceUID;
	}

	public int getMsgReceUnit() {
		return msgReceUnit;
	}

	public void setMsgReceUnit(int msgReceUnit) {
		this.msgReceUnit = msgReceUnit;
	}

	public String getMsgReceUnitName() {
		return msgReceUnitName;
	}

	public void setMsgReceUnitName(String msgReceUnitName) {
		this.msgReceUnitName = msgReceUnitName;
	}

	public String getMsgSendDate() {
		return msgSendDate;
	}

	public void setMsgSendDate(String msgSendDate) {
		this.msgSendDate = msgSendDate;
	}

	public String getMsgSendName() {
		return msgSendName;
	}

	public void setMsgSendName(String msgSendName) {
		this.msgSendName = msgSendName;
	}

	public String getMsgSendTime() {
		return msgSendTime;
	}

	public void setMsgSendTime(String msgSendTime) {
		this.msgSendTime = msgSendTime;
	}

	public int getMsgSendUID() {
		return msgSendUID;
	}

	public void setMsgSendUID(int msgSendUID) {
		this.msgSendUID = msgSendUID;
	}

	public int getMsgSendUnit() {
		return msgSendUnit;
	}

	public void setMsgSendUnit(int msgSendUnit) {
		this.msgSendUnit = msgSendUnit;
	}

	public String getMsgSendUnitName() {
		return msgSendUnitName;
	}

	public void setMsgSendUnitName(String msgSendUnitName) {
		this.msgSendUnitName = msgSendUnitName;
	}

	public int getNoticeID() {
		return noticeID;
	}

	public void setNoticeID(int noticeID) {
		this.noticeID = noticeID;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

}
