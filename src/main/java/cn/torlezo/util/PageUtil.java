/*
 * Turns a JSON list filter into SQL conditions for an application's fields. Each condition begins
 * with " and ", so the result can follow the "where 1=1" that SqlBuilder writes.
 */
package cn.torlezo.util;

import cn.torlezo.model.DynaBean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 列表页的过滤条件
 */
public class PageUtil {

	/**
	 * P_LISTFILTER={字段:值}:应用的字符字段按包含过滤,其它字段按相等过滤
	 */
	public static String getPageFilterSql(DynaBean appBean, String listFilter) {
		JSONObject filter = JSON.parseObject(listFilter);
		StringBuilder sql = new StringBuilder();
		// Only fields listed in P_APPFIELDS are read; other keys in the JSON are ignored.
		for (Map field : (List<Map>) appBean.get("P_APPFIELDS")) {
			String code = String.valueOf(field.get("FIELDCODE"));
			String value = filter.getString(code);
			if (value == null || value.length() == 0) {
				continue;
			}
			value = value.replace("'", "''");
			// For a STR field, {"NAME":"a'b"} becomes " and NAME like '%a''b%'"; any other type
			// becomes " and NAME='a''b'".
			sql.append(" and ").append(code).append("STR".equals(field.get("DBTYPE")) ? " like '%" + value + "%'"
					: "='" + value + "'");
		}
		return sql.toString();
	}
}
