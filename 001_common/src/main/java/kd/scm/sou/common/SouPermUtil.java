/*
 * Checks whether users may view bills by resolving a bill's main organization and asking
 * PermissionServiceHelper about the permission item "47150e89000000ac". Answers come back either
 * as a boolean or as a map with "hasRight" set to "1" or "0" and an optional "msg".
 * checkBillViewRightForOrg changes the map it is given: it prunes pks the user may not view and
 * drops entries left empty. validateRule loads the inquiry through getSouInquiryBill from the
 * view's "billid" parameter and checks each supplier row's enabled users, caching granted
 * suppliers in the caller's roleInfoMap.
 */
package kd.scm.sou.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

public class SouPermUtil {

	/**
	 * Keys and flag values of the result maps; rights are reported as the strings "1" and "0".
	 */
	private static String HASRIGHT = "hasRight";
	private static String TRUE = "1";
	private static String FALSE = "0";
	private static String MSG = "msg";

	/**
	 * 按寻源应用检查对目标单据是否有查看权限。
	 */
	public static boolean hasSouBillViewRightForOrg(Long sourceBillPkId, String sourceBillKey,
			String targetBillKey) {
		// Passes a fixed app id to the four-argument overload, which returns false when the source
		// bill is not found.
		return hasBillViewRightForOrg(sourceBillPkId, sourceBillKey, targetBillKey, "SE7SAP7HR2N");
	}

	/**
	 * 按单据主组织检查对目标单据是否有查看权限
	 */
	public static boolean hasBillViewRightForOrg(String entityId, long pk, MainEntityType mainEntityType) {
		// The main-org field name comes from metadata, and only that org's id is queried for the
		// single pk.
		String mainOrgField = mainEntityType.getMainOrg();
		DynamicObject dyn = QueryServiceHelper.queryOne(entityId, mainOrgField + ".id",
				new QFilter[] { new QFilter("id", "=", pk) });
		// A missing bill throws here, while the four-argument overload returns false instead.
		if (null == dyn) {
			// 【%s】目标单据不存在。
			String msg = ResManager.loadKDString("\u3010%s\u3011\u76ee\u6807\u5355\u636e\u4e0d\u5b58\u5728\u3002", "SouPermUtil_0", "scm-sou-common", new Object[] { entityId });
			throw new KDBizException(msg);
		}
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String appId = mainEntityType.getAppId();
		// Only a result of 1 counts as granted; any other value gives false.
		int result = PermissionServiceHelper.checkPermission(userId, dyn.getLong(mainOrgField + ".id"), appId,
				entityId, "47150e89000000ac");
		return 1 == result;
	}

	/**
	 * 检查对目标单据是否有查看权限
	 * 
	 */
	public static Map<String, String> checkBillViewRightForOrg(Map<String, HashSet<Long>> entitiyIdMap) {
		Map<String, String> resultMap = new HashMap<>();
		// An empty map counts as having the right, with a localized message and no checks.
		if (entitiyIdMap.isEmpty()) {
			resultMap.put(HASRIGHT, TRUE);
			resultMap.put(MSG, ResManager.loadKDString("\u6ca1\u6709\u5173\u8054\u6570\u636e\u3002", "SouPermUtil_1", "scm-sou-common", new Object[0]));
			return resultMap;
		}
		StringBuilder sb = new StringBuilder();
		int[] hasNoRightCount = new int[] { 0 };
		final List<String> emptyEntityIds = new ArrayList<>();
		// Each value set is pruned in place, so the caller's sets end up holding only viewable
		// pks.
		entitiyIdMap.forEach((entityId, pkSet) -> {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
			if (!pkSet.isEmpty()) {
				// One query and one permission check run per pk.
				pkSet.removeIf(pk -> !hasBillViewRightForOrg(entityId, pk, mainEntityType));
				// Pks were present but all were denied: a message line is added, the entity is
				// counted, and its key is queued for removal.
				if (pkSet.isEmpty()) {
					// 搜索到了关联的【%s】，但您未被授予查看权
					String msg = String.format(ResManager.loadKDString("\u641c\u7d22\u5230\u4e86\u5173\u8054\u7684\u3010%s\u3011\uff0c\u4f46\u60a8\u672a\u88ab\u6388\u4e88\u67e5\u770b\u6743",
							"SouPermUtil_2", "scm-sou-common", new Object[0]), mainEntityType.getDisplayName().toString());
					sb.append(msg).append("\n\t");
					hasNoRightCount[0]++;
					emptyEntityIds.add(entityId);
				} else {
					entitiyIdMap.put(entityId, pkSet);
					// A single entity that keeps any pk is enough to mark the whole result "1".
					resultMap.put(HASRIGHT, TRUE);
				}
			}
		});
		// FALSE when some entry was denied and none kept a pk; entries that arrived with an empty
		// set count neither way.
		if (hasNoRightCount[0] > 0 && !TRUE.equals(resultMap.get(HASRIGHT))) {
			resultMap.put(HASRIGHT, FALSE);
			resultMap.put(MSG, sb.toString());
		}
		// Keys are removed only after forEach, because removing them during the iteration would be
		// a structural change to the map.
		for (String entityId : emptyEntityIds) {
			entitiyIdMap.remove(entityId);
		}
		return resultMap;
	}

	/**
	 * Checks function permission per entity without any org: "1" if any entity passes, otherwise
	 * "0" with one line per entity. For example, entities [a, b] with only b granted gives "1" and
	 * no msg; an empty list gives "0" with an empty msg.
	 */
	public static Map<String, String> hasBillViewRight(List<String> entityIds) {
		Map<String, String> resultMap = new HashMap<>();
		long userId = Long.parseLong(RequestContext.get().getUserId());
		StringBuilder sb = new StringBuilder();
		for (String entityId : entityIds) {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
			if (PermissionServiceHelper.hasSpecificPerm(userId, mainEntityType.getAppId(), entityId, "47150e89000000ac")) {
				resultMap.put(HASRIGHT, TRUE);
				continue;
			}
			// 您没有[%s]的[查询]操作的功能权限
			String msg = String.format(
					ResManager.loadKDString("\u60a8\u6ca1\u6709[%s]\u7684[\u67e5\u8be2]\u64cd\u4f5c\u7684\u529f\u80fd\u6743\u9650", "SouPermUtil_3", "scm-sou-common", new Object[0]),
					mainEntityType.getDisplayName().toString());
			sb.append(msg).append("\n\t");
		}
		if (!TRUE.equals(resultMap.get(HASRIGHT))) {
			resultMap.put(HASRIGHT, FALSE);
			resultMap.put(MSG, sb.toString());
		}
		return resultMap;
	}

	/**
	 * 检查对目标单据是否有查看权限，sourceBillKey是原单，targetBillKey是目标单。
	 * 
	 */
	public static boolean hasBillViewRightForOrg(Long sourceBillPkId, String sourceBillKey, String targetBillKey,
			String appId) {
		// The org comes from the source bill, but permission is checked on the target bill key
		// within the given app.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillKey);
		String mainOrgField = mainEntityType.getMainOrg();
		DynamicObject dyn = QueryServiceHelper.queryOne(sourceBillKey, mainOrgField + ".id",
				new QFilter[] { new QFilter("id", "=", sourceBillPkId) });
		if (dyn != null) {
			int result = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getUserId()),
					dyn.getLong(mainOrgField + ".id"), appId, targetBillKey, "47150e89000000ac");
			return 1 == result;
		} else {
			return false;
		}
	}

	/**
	 * 校验供应商能否查看询价单
	 */
	public static boolean validateRule(final IFormView view, final DynamicObject inquiry,
			Map<Integer, Integer> selectedRows, Map<Long, Integer> roleInfoMap) {
		// A null view always fails. Keys of selectedRows are 0-based row indexes, and a null map means
		// every row. roleInfoMap caches supplier results and is written here only with 1.
		boolean hasRule = true;
		if (view != null) {
			// The bill loaded from the view supplies the org name and id, while the supplier rows
			// come from the inquiry argument.
			DynamicObject inquiryBill = getSouInquiryBill(view);
			if (null == inquiryBill) {
				// 未找到询价单。
				view.showMessage(ResManager.loadKDString("\u672a\u627e\u5230\u8be2\u4ef7\u5355\u3002", "SouPermUtil_4", "scm-sou-common", new Object[0]));
				return false;
			}
			int i = 0;
			DynamicObjectCollection supplierRows = inquiry.getDynamicObjectCollection("entrysupplier");
			StringBuilder errors = new StringBuilder();
			Integer permResult = null;
			if (supplierRows != null && roleInfoMap != null) {
				for (DynamicObject supplierRow : supplierRows) {
					// i is the 1-based row number shown in messages; i - 1 is the index looked up
					// in selectedRows.
					i++;
					long supplierId = supplierRow.getLong("suppliernumber_id");
					// 供应商不为空，且未指定行或该行在指定行中
					if (supplierId != 0 && (selectedRows == null || selectedRows.containsKey(i - 1))) {
						permResult = roleInfoMap.get(supplierId);
						// A cached 0, which only the caller can supply, fails the row without any
						// queries; any other cached value still runs the full check below.
						if (permResult != null && permResult.equals(0)) {
							errors.append(String.format(ResManager
									.loadKDString("\u53c2\u4e0e\u4f9b\u5e94\u5546\u7b2c%1$s\u884c\uff1a%2$s\uff0c\u6ca1\u6709%3$s\u7684\u8be2\u4ef7\u67e5\u8be2\u6743\u9650\u3002", "SouPermUtil_5", "scm-sou-common", new Object[0]), i,
									supplierRow.getDynamicObject("suppliernumber").getString("name"),
									inquiryBill.getString("org.name"))).append('\n');
							hasRule = false;
							continue;
						}
						Long bizPartnerId = BizPartnerUtil.getBizPartnerBySupplier(supplierId);
						Set<Long> bizPartnerIds = new HashSet<>(1);
						bizPartnerIds.add(bizPartnerId);
						// The row passes when any enabled user of the supplier's business partner
						// has the permission in the bill's org for "quo_inquiry"; the first
						// granted user ends the search.
						List<Long> supUserIds = BizPartnerUtil.getSupEnableUserIdsByBizPartner(bizPartnerIds);
						boolean canView = false;
						if (supUserIds.size() > 0) {
							for (Long supUserId : supUserIds) {
								permResult = PermissionServiceHelper.checkPermission(supUserId,
										inquiryBill.getLong("org.id"), "SE7/UZFDVIE", "quo_inquiry",
										"47150e89000000ac");
								if (permResult.equals(1)) {
									roleInfoMap.put(supplierId, permResult);
									canView = true;
									break;
								}
							}
						}
						// 没有权限
						if (!canView) {
							errors.append(String.format(ResManager
									.loadKDString("\u53c2\u4e0e\u4f9b\u5e94\u5546\u7b2c%1$s\u884c\uff1a%2$s\uff0c\u6ca1\u6709%3$s\u7684\u8be2\u4ef7\u67e5\u8be2\u6743\u9650\u3002", "SouPermUtil_5", "scm-sou-common", new Object[0]), i,
									supplierRow.getDynamicObject("suppliernumber").getString("name"),
									inquiryBill.getString("org.name"))).append('\n');
							hasRule = false;
						}
					}
				}
			}
			// Every failing row is shown in one error notification.
			if (!hasRule) {
				view.showErrorNotification(errors.toString());
			}
		} else {
			hasRule = false;
		}
		return hasRule;
	}

	/**
	 * 根据页面参数billid加载询价单
	 */
	public static DynamicObject getSouInquiryBill(final IFormView view) {
		if (view != null) {
			FormShowParameter parameter = view.getFormShowParameter();
			Map<String, Object> param = parameter.getCustomParams();
			// The "billid" custom parameter must hold a Long, or the cast fails.
			Long billId = (Long) param.get("billid");
			if (billId == null) {
				return null;
			}
			return BusinessDataServiceHelper.loadSingle(billId, "sou_inquiry");
		} else {
			return null;
		}
	}

	private SouPermUtil() {
	}

}
