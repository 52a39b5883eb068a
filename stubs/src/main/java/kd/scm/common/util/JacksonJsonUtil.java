// Stand-in for the vendor SCM library's JacksonJsonUtil: JSON to and from objects (through fastjson).
package kd.scm.common.util;

import com.alibaba.fastjson.JSON;

public class JacksonJsonUtil {
	private JacksonJsonUtil() {
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}

	public static <T> T fromJSON(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}

	public static String toJSON(Object obj) {
		return JSON.toJSONString(obj);
	}
}
