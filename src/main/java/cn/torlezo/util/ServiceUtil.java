/*
 * Builds default application settings: one field row per table column, field defaults taken from a
 * link filter, and four standard buttons. Each result is a list or bean meant for the
 * SYS_APPFIELDS or SYS_APPBUTTONS tables.
 */
package cn.torlezo.util;

import cn.torlezo.model.DynaBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 应用配置的生成:字段、默认值、模板按钮
 */
public class ServiceUtil {

	/**
	 * 按表定义生成应用字段(SYS_APPFIELDS)
	 */
	public static List<DynaBean> getFieldBeanByAppBean(DynaBean appBean, DynaBean tableDef) {
		List<DynaBean> fields = new ArrayList<DynaBean>();
		int sort = 1;
		for (DynaBean def : (List<DynaBean>) tableDef.get("ALL_FIELDS")) {
			String type = def.getStr("FIELD_TYPE", "");
			DynaBean field = new DynaBean("SYS_APPFIELDS");
			field.set("APPID", appBean.getStr("APPID"));
			field.set("PID", appBean.getStr("PID"));
			field.set("FIELDCODE", def.getStr("FIELD_CODE"));
			field.set("FIELDNAME", def.getStr("FIELD_CODE"));
			// Column types containing CHAR or CLOB, such as VARCHAR2 or NCLOB, become STR; every
			// other type, dates included, becomes NUM.
			field.set("DBTYPE", type.contains("CHAR") || type.contains("CLOB") ? "STR" : "NUM");
			field.set("KEYSEQ", "N");
			// SORT starts at 1 and follows the column order in ALL_FIELDS.
			field.set("SORT", sort++);
			fields.add(field);
		}
		return fields;
	}

	/**
	 * 子应用的默认值:LINKFILTER中 子字段=':{主字段}' 取主数据的值
	 */
	public static DynaBean getDefaultFieldValueByLinkFilter(DynaBean mainBean, String itemAppId, List<Map> fields,
			String linkFilter) {
		DynaBean values = new DynaBean();
		// Matches an optional itemAppId prefix, a child column, "=", an optional quote and
		// :{main}. With itemAppId ITEM, " and ITEM.MID=':{id}'" gives MID and id.
		Matcher m = Pattern.compile("(?:" + Pattern.quote(itemAppId) + "\\.)?(\\w+)\\s*=\\s*'?:\\{(\\w+)\\}")
				.matcher(linkFilter);
		while (m.find()) {
			for (Map field : fields) {
				if (m.group(1).equalsIgnoreCase(String.valueOf(field.get("FIELDCODE"))) && mainBean != null) {
					// Field codes match case-insensitively, the value is stored under the field's
					// own code, and the main field is read in upper case, so id reads ID. A null
					// mainBean gives an empty result.
					values.set(String.valueOf(field.get("FIELDCODE")), mainBean.get(m.group(2).toUpperCase()));
				}
			}
		}
		return values;
	}

	/**
	 * 模板按钮:新增、修改、删除、查看
	 */
	public static List<DynaBean> getSysAppButtonsByTempletModel(String appId) {
		List<DynaBean> buttons = new ArrayList<DynaBean>();
		String[][] templet = { { "ADD", "新增" }, { "EDIT", "修改" }, { "DELETE", "删除" }, { "VIEW", "查看" } };
		for (int i = 0; i < templet.length; i++) {
			DynaBean button = new DynaBean("SYS_APPBUTTONS");
			button.set("APPID", appId);
			button.set("BUTTONCODE", templet[i][0]);
			button.set("BUTTONNAME", templet[i][1]);
			// SORT runs from 1 to 4 in the listed order.
			button.set("SORT", i + 1);
			buttons.add(button);
		}
		return buttons;
	}
}
