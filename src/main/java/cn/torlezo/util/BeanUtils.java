/*
 * Converts between DynaBean objects, plain maps and fastjson text, and fills field defaults from
 * an application's field list. Map entries are copied into each new bean's value map on the way
 * in. On the way out the value maps are serialized directly, keeping null entries.
 */
package cn.torlezo.util;

import cn.torlezo.model.DynaBean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DynaBean 与 Map、JSON 之间的转换
 */
public class BeanUtils {

	public static List<DynaBean> listMapToDynaBean(List<Map> list) {
		List<DynaBean> beans = new ArrayList<DynaBean>();
		for (Map map : list) {
			DynaBean bean = new DynaBean();
			bean.getValues().putAll(map);
			beans.add(bean);
		}
		return beans;
	}

	public static DynaBean jsonStrToDynaBean(String json) {
		return jsonToDynaBean(JSON.parseObject(json));
	}

	public static DynaBean jsonToDynaBean(JSONObject json) {
		DynaBean bean = new DynaBean();
		// A JSONObject is itself a Map, so its entries are copied into a new HashMap that becomes
		// the bean's values.
		bean.setValues(new HashMap(json));
		return bean;
	}

	public static String listBeanToJson(List<DynaBean> list) {
		List<Map> maps = new ArrayList<Map>();
		for (DynaBean bean : list) {
			maps.add(bean.getValues());
		}
		// WriteMapNullValue keeps keys whose value is null, for example {"A":null}, instead of
		// dropping them from the text.
		return JSON.toJSONString(maps, SerializerFeature.WriteMapNullValue);
	}

	/**
	 * 按应用字段(P_APPFIELDS)的DEFAULTVALUE为新数据中没有值的字段设置默认值
	 */
	public static void setDefaultValueByAppFieldSetting(DynaBean appBean, DynaBean bean, boolean isNew) {
		List<Map> fields = (List<Map>) appBean.get("P_APPFIELDS");
		// Defaults apply only to a new record or a bean with no ID. With isNew false and ID "X1"
		// it returns unchanged, and a bean with no P_APPFIELDS list also returns at once.
		if (fields == null || !(isNew || bean.getStr("ID", "").length() == 0)) {
			return;
		}
		for (Map field : fields) {
			Object def = field.get("DEFAULTVALUE");
			String code = String.valueOf(field.get("FIELDCODE"));
			// Only absent or empty values are filled, so a value already present is kept, and a
			// null DEFAULTVALUE is skipped.
			if (def != null && bean.getStr(code, "").length() == 0) {
				bean.set(code, def);
			}
		}
	}
}
