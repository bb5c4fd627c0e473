/*
 * A string-keyed bag of values, used both as a table row and as a query description. The
 * constructors store the table, WHERE clause and order under TABLE_CODE, WHERE and ORDER next to
 * the field values. Typed getters convert on read and fall back to defaults, and setters return
 * the bean for chaining. The JSON form, also used by toString and by fastjson through JSONAware,
 * is the map with null values kept.
 */
package cn.torlezo.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 动态数据对象:一行数据或一次查询的条件,TABLE_CODE、WHERE、ORDER 等也作为值保存;JSON为其值
 */
public class DynaBean implements Serializable, JSONAware {
	private Map values = new HashMap();

	public DynaBean() {
	}

	public DynaBean(String tableCode) {
		set("TABLE_CODE", tableCode);
	}

	public DynaBean(String tableCode, String where) {
		this(tableCode);
		set("WHERE", where);
	}

	public DynaBean(String tableCode, String where, String order) {
		this(tableCode, where);
		set("ORDER", order);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public Object get(String key, Object def) {
		Object value = values.get(key);
		return value == null ? def : value;
	}

	public String getStr(String key) {
		return getStr(key, null);
	}

	public String getStr(String key, String def) {
		Object value = values.get(key);
		return value == null ? def : value.toString();
	}

	public int getInt(String key, int def) {
		// Narrowing cast, so a value beyond int range wraps instead of failing: 4294967297 gives
		// 1.
		return (int) getLong(key, def);
	}

	public long getLong(String key, long def) {
		Object value = values.get(key);
		// Numbers convert directly, so a Double 2.9 gives 2. Other values are trimmed and parsed,
		// and an unparsable one such as "2.9" or "abc" gives def.
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value == null ? def : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public DynaBean set(String key, Object value) {
		values.put(key, value);
		return this;
	}

	public DynaBean setStr(String key, String value) {
		return set(key, value);
	}

	public DynaBean setInt(String key, int value) {
		return set(key, value);
	}

	public DynaBean setLong(String key, long value) {
		return set(key, value);
	}

	/**
	 * Returns the live map, not a copy. The controller and clone read and write it directly.
	 */
	public Map getValues() {
		return values;
	}

	public void setValues(Map values) {
		this.values = values;
	}

	public String toJsonString() {
		return JSON.toJSONString(values, SerializerFeature.WriteMapNullValue);
	}

	/**
	 * Shallow copy: nested lists and maps stay shared with the original.
	 */
	public static DynaBean clone(DynaBean bean) {
		DynaBean copy = new DynaBean();
		copy.getValues().putAll(bean.getValues());
		return copy;
	}

	@Override
	public String toJSONString() {
		return toJsonString();
	}

	@Override
	public String toString() {
		return toJsonString();
	}
}
