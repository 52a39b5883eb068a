// Stand-in for the host platform's MessageInfo: a message for the message centre.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
	private String title;
	private String content;
	private boolean signleEmail;
	private String pubaccNumber;
	private String messageType;
	private Long senderId;
	private String senderName;
	private Long bizDataId;
	private String entityNumber;
	private String tplScene;
	private List<Long> userIds;
	private String mobContentUrl;
	private String contentUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setSignleEmail(boolean signleEmail) {
		this.signleEmail = signleEmail;
	}

	public void setPubaccNumber(String pubaccNumber) {
		this.pubaccNumber = pubaccNumber;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public void setSenderId(Long senderId) {
		this.senderId = senderId;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public void setBizDataId(Long bizDataId) {
		this.bizDataId = bizDataId;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public void setTplScene(String tplScene) {
		this.tplScene = tplScene;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public void setMobContentUrl(String mobContentUrl) {
		this.mobContentUrl = mobContentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}
}
