/*
 * Sends a message-center message to supplier users. It first narrows the given user ids to enabled
 * users who belong to the given business partners, falling back to the partners' enabled admin
 * users. It then builds a MessageInfo from the string parameter map and sends it, but only when
 * ApiConfigUtil.hasOldMsgConfig() is true and at least one recipient remains.
 */
package kd.scm.sou.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BizPartnerUtil;

public class SouSendMessageUtil {
	private static Log log = LogFactory.getLog(SouSendMessageUtil.class);

	private static final String TITLE = "title";
	private static final String CONTENT = "content";

	public static void sendMessage(Set<Long> bizPartnerPkIds, List<Long> userIds, Map<String, String> messageParams) {
		// 筛选已启用且属于供应商的用户
		List<Long> ids = validateUser(bizPartnerPkIds, userIds, messageParams);
		startSendMessageToWeb(ids, messageParams);
	}

	/**
	 * 开始发送消息
	 * 
	 * @param userIds
	 * @param messageParams
	 */
	private static void startSendMessageToWeb(List<Long> userIds, Map<String, String> messageParams) {
		// Nothing is sent when the config check fails or no recipients remain.
		if (ApiConfigUtil.hasOldMsgConfig() && !userIds.isEmpty()) {
			MessageInfo messageInfo = new MessageInfo();
			messageInfo.setTitle(messageParams.get(TITLE));
			String content = messageParams.get(CONTENT);
			log.info(content);
			messageInfo.setContent(content);
			messageInfo.setSignleEmail(true);
			// The defaults are the "systempubacc" account, the "message" type, and the current
			// request user as sender.
			messageInfo.setPubaccNumber(messageParams.getOrDefault("pubaccNumber", "systempubacc"));
			messageInfo.setMessageType(messageParams.getOrDefault("messageType", "message"));
			// 默认取当前用户的id
			messageInfo.setSenderId(Long.valueOf(messageParams.getOrDefault("senderId",
					RequestContext.get().getUserId())));
			// 默认取当前用户的名称
			messageInfo.setSenderName(messageParams.getOrDefault("senderName", RequestContext.get().getUserName()));
			// 关联业务数据
			if ("true".equals(messageParams.get("hasBizDataId"))) {
				messageInfo.setBizDataId(Long.valueOf(messageParams.get("bizDataId")));
				messageInfo.setEntityNumber(messageParams.get("entityNumber"));
				messageInfo.setTplScene(messageParams.get("tplScene"));
			}
			messageInfo.setUserIds(userIds);
			// The mobile URL is set only when toMob is "true"; contentUrl is always set, even when
			// it is absent from the map.
			if ("true".equals(messageParams.get("toMob"))) {
				messageInfo.setMobContentUrl(messageParams.get("mobContentUrl"));
				log.info("mobContentUrl:" + messageParams.get("mobContentUrl"));
			}
			String url = messageParams.get("contentUrl");
			log.info(url);
			messageInfo.setContentUrl(url);
			MessageCenterServiceHelper.sendMessage(messageInfo);
		}
	}

	/**
	 * 筛选已启用且属于供应商的用户，如果无可用用户，返回供应商所有启用的管理员用户
	 */
	private static List<Long> validateUser(Set<Long> bizPartnerPkIds, List<Long> userIds,
			Map<String, String> messageParams) {
		// 已启用的指定用户
		DynamicObjectCollection enableUserIds = QueryServiceHelper.query("bos_user", "id", new QFilter[] {
				new QFilter("enable", "=", "1"), new QFilter("id", "in", userIds) });
		// The ids here are the requested users whose enable flag is "1".
		List<Long> validUserIds = new ArrayList<>(enableUserIds.size());
		for (DynamicObject enableUserId : enableUserIds) {
			validUserIds.add(enableUserId.getLong("id"));
		}
		// Intersects with the partners' users only when some requested user is enabled. For
		// example, requested [1, 2, 3], enabled [1, 2] and partner users [2, 5] give [2].
		if (!validUserIds.isEmpty()) {
			List<Long> supUserIds = BizPartnerUtil.getSupUserIdsByBizPartner(bizPartnerPkIds);
			// 获取交集
			validUserIds.retainAll(supUserIds);
		}
		// The fallback runs when no requested user is enabled or none belongs to the partners; it
		// can still be empty, and then nothing is sent.
		if (validUserIds.isEmpty()) {
			validUserIds = BizPartnerUtil.getEnableAdminSupUserIdsByBizPartner(bizPartnerPkIds);
		}
		return validUserIds;
	}

	private SouSendMessageUtil() {
	}
}
