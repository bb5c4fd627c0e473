/*
 * Turns any value into JSON with fastjson and writes map entries whose value is null instead of
 * dropping them.
 */
package javacommon.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonUtils {

	public static String toJson(Object value) {
		return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue);
	}
}
