/*
 * Plain bean holding one SQL string through a getter and setter.
 */
package cn.torlezo.util.sql;

/**
 * iBATIS general.update 执行的SQL语句
 */
public class SQLAdapter {
	private String sql;

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
}
