// Part of the host stand-in: the registry of replacements for outside services. DispatchServiceHelper looks handlers
// up by "app.service.method", the vendor ApiUtil by "api.<method>"; a handler gets the call's arguments.
package stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Maps service keys to handlers taking the call's argument array; register replaces a key's
 * earlier handler, and invoke throws KDBizException for a key with no handler.
 */
public final class Services {
	private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

	static {
		register("quo.IQuoInquiryService.verifyQuote", QuoInquiryService::verifyQuote);
		register("quo.IQuoteAutoFillService.getAutoFillNoMap", QuoteAutoFillService::getAutoFillNoMap);
		register("quo.IQuoteAutoFillService.autoFillLastPriceMap", QuoteAutoFillService::autoFillLastPriceMap);
		register("api.souBidBillToOrder", BidOrderService::toOrder);
		register("api.botpQuery", BotpRuleService::query);
		register("api.souCompareToOrder", CompareOrderService::toOrder);
		register("api.souBillDeleteEAS", SourceDeleteService::delete);
		register("iscb.IscFlowService.start", IscFlowService::start);
		register("iscb.IscFlowService.getState", IscFlowService::getState);
	}

	private Services() {
	}

	public static void register(String key, Function<Object[], Object> handler) {
		HANDLERS.put(key, handler);
	}

	public static Object invoke(String key, Object... args) {
		Function<Object[], Object> handler = HANDLERS.get(key);
		if (handler == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("服务%s不存在。", "Services_0", "scm-stub"), key));
		}
		return handler.apply(args);
	}
}
