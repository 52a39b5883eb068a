// Stand-in for the vendor SCM library's JacksonJsonUtil: JSON to and from objects (through fastjson).
package kd.scm.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JacksonJsonUtil {
	private JacksonJsonUtil() {
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}

	/** As fromJson; a text that is not JSON of the type is an IOException. */
	public static <T> T fromJSON(String json, Class<T> type) throws IOException {
		try {
			return JSON.parseObject(json, type);
		} catch (RuntimeException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public static String toJSON(Object obj) {
		return JSON.toJSONString(obj);
	}
}
