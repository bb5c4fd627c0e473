/*
 * Builds SELECT, COUNT, INSERT, UPDATE and DELETE text from a bean's control keys and a table
 * definition read from JDBC metadata. Conditions come from the bean's WHERE, or else from its ID,
 * and values are inlined as literals unless prepared placeholders are asked for. Insert builders
 * give a bean without an ID a new UUID first, so the caller sees that ID afterwards. The column
 * list and placeholder order follow ALL_FIELDS, which getTableDef fills in metadata order.
 */
package cn.torlezo.util.sql;

import cn.torlezo.model.DynaBean;
import cn.torlezo.util.SyConstant;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * 由DynaBean(TABLE_CODE、SELECT、WHERE、ORDER、P_COUNT、P_SIZE及字段值)和表定义生成SQL
 */
public class SqlBuilder {

	public static String getSelectSql(DynaBean bean, DynaBean tableDef) {
		StringBuilder sql = new StringBuilder("select ").append(bean.getStr("SELECT", "*"))
				.append(" from ").append(bean.getStr("TABLE_CODE")).append(where(bean));
		if (bean.getStr("ORDER", "").trim().length() != 0) {
			sql.append(" order by ").append(bean.getStr("ORDER"));
		}
		long size = bean.getLong("P_SIZE", 0);
		if (size > 0) {
			// P_COUNT is a 1-based page number, with values below 1 treated as 1: P_SIZE 20 and
			// P_COUNT 3 give "offset 40 rows fetch next 20 rows only".
			long page = Math.max(bean.getLong("P_COUNT", 1), 1);
			sql.append(" offset ").append((page - 1) * size).append(" rows fetch next ").append(size).append(" rows only");
		}
		return sql.toString();
	}

	public static String getSelectCountSql(DynaBean bean, DynaBean tableDef) {
		// The count uses the same condition as the select but no ordering or paging.
		return "select count(*) from " + bean.getStr("TABLE_CODE") + where(bean);
	}

	public static String getInsertSql(DynaBean bean, boolean prepared, DynaBean tableDef) {
		StringBuilder fields = new StringBuilder();
		StringBuilder values = new StringBuilder();
		fillId(bean);
		for (DynaBean field : fields(tableDef)) {
			String code = field.getStr("FIELD_CODE");
			// Prepared SQL lists every column so that parameters can be bound in ALL_FIELDS order;
			// literal SQL lists only the columns present in the bean.
			if (!prepared && !bean.getValues().containsKey(code)) {
				continue;
			}
			fields.append(code).append(",");
			values.append(prepared ? "?" : literal(bean.get(code), field)).append(",");
		}
		return "insert into " + tableDef.getStr("TABLE_CODE") + "(" + trim(fields) + ") values (" + trim(values) + ")";
	}

	public static String getBatInsertSql(List<DynaBean> beanList, boolean prepared, DynaBean tableDef) {
		StringBuilder fields = new StringBuilder();
		for (DynaBean field : fields(tableDef)) {
			fields.append(field.getStr("FIELD_CODE")).append(",");
		}
		StringBuilder rows = new StringBuilder();
		for (DynaBean bean : beanList) {
			fillId(bean);
			StringBuilder values = new StringBuilder();
			for (DynaBean field : fields(tableDef)) {
				// Every row lists every column, and the column's FIELD_DEFAULT is passed as the
				// fallback value for get.
				Object value = bean.get(field.getStr("FIELD_CODE"), field.get("FIELD_DEFAULT"));
				values.append(prepared ? "?" : literal(value, field)).append(",");
			}
			// Rows are joined as "(..),(..)", giving one multi-row VALUES clause.
			rows.append("(").append(trim(values)).append("),");
		}
		return "insert into " + tableDef.getStr("TABLE_CODE") + "(" + trim(fields) + ") values " + trim(rows);
	}

	public static String getUpdateSql(DynaBean bean, boolean prepared, boolean allFields, DynaBean tableDef) {
		StringBuilder sets = new StringBuilder();
		for (DynaBean field : fields(tableDef)) {
			String code = field.getStr("FIELD_CODE");
			// ID is never set, and values are always inlined as literals whatever prepared says.
			if (!code.equals("ID") && bean.getValues().containsKey(code)) {
				sets.append(code).append("=").append(literal(bean.get(code), field)).append(",");
			}
		}
		if (sets.length() == 0) {
			// With no column to set, "ID=ID" keeps the statement valid without changing data.
			sets.append("ID=ID,");
		}
		return "update " + bean.getStr("TABLE_CODE") + " set " + trim(sets) + where(bean);
	}

	public static String getDeleteSql(DynaBean bean, boolean prepared, boolean allFields, DynaBean tableDef) {
		return "delete from " + bean.getStr("TABLE_CODE") + where(bean);
	}

	/**
	 * 从数据库元数据读取表定义:TABLE_CODE 及 ALL_FIELDS(FIELD_CODE、FIELD_TYPE、FIELD_DEFAULT)
	 */
	public static DynaBean getTableDef(String tableName, Connection conn) throws Exception {
		DynaBean tableDef = new DynaBean();
		tableDef.set("TABLE_CODE", tableName);
		ArrayList<DynaBean> allFields = new ArrayList<DynaBean>();
		DatabaseMetaData meta = conn.getMetaData();
		// Columns are read from the connection's current schema; the ResultSet is closed here, but
		// the connection stays open.
		ResultSet rs = meta.getColumns(null, conn.getSchema(), tableName, null);
		try {
			while (rs.next()) {
				DynaBean field = new DynaBean();
				field.set("FIELD_CODE", rs.getString("COLUMN_NAME"));
				field.set("FIELD_TYPE", rs.getString("TYPE_NAME"));
				String def = rs.getString("COLUMN_DEF");
				if (def != null && def.length() > 1 && def.startsWith("'") && def.endsWith("'")) {
					// A quoted string default loses its outer quotes and has doubled quotes
					// collapsed: 'it''s' becomes it's. Other defaults are kept as given.
					def = def.substring(1, def.length() - 1).replace("''", "'");
				}
				field.set("FIELD_DEFAULT", def);
				allFields.add(field);
			}
		} finally {
			rs.close();
		}
		tableDef.set("ALL_FIELDS", allFields);
		return tableDef;
	}

	private static String where(DynaBean bean) {
		String where = bean.getStr("WHERE", "");
		// An explicit WHERE wins; otherwise a non-empty ID becomes " and ID='..'". With both
		// empty, only the always-true 1=1 remains.
		if (where.trim().length() == 0 && bean.getStr("ID", "").length() != 0) {
			where = " and ID=" + literal(bean.getStr("ID"), null);
		}
		return " where 1=1 " + where;
	}

	private static void fillId(DynaBean bean) {
		if (bean.getStr("ID", "").length() == 0) {
			bean.setStr("ID", SyConstant.getUUID());
		}
	}

	private static List<DynaBean> fields(DynaBean tableDef) {
		return (List<DynaBean>) tableDef.get("ALL_FIELDS");
	}

	private static String literal(Object value, DynaBean field) {
		if (value == null || (value.toString().length() == 0 && field != null
				&& !field.getStr("FIELD_TYPE", "").contains("CHAR"))) {
			return "NULL";
		}
		if (value instanceof Number) {
			return value.toString();
		}
		// Text is quoted with inner quotes doubled, so O'Brien becomes 'O''Brien'.
		return "'" + value.toString().replace("'", "''") + "'";
	}

	private static String trim(StringBuilder sb) {
		// Drops the final character, the trailing comma each builder appends; an empty builder
		// stays empty.
		return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
	}
}
