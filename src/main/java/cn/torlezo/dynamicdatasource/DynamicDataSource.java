/*
 * Holds a default DataSource and a map of named ones. A null or empty key returns the default. An
 * unknown key throws IllegalArgumentException rather than returning null.
 */
package cn.torlezo.dynamicdatasource;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 多数据源:按标识取数据源,标识为空时取默认数据源
 */
public class DynamicDataSource {
	private DataSource defaultTargetDataSource;
	private Map<String, DataSource> targetDataSources = new HashMap<String, DataSource>();

	public void setDefaultTargetDataSource(DataSource defaultTargetDataSource) {
		this.defaultTargetDataSource = defaultTargetDataSource;
	}

	public void setTargetDataSources(Map<String, DataSource> targetDataSources) {
		this.targetDataSources = targetDataSources;
	}

	public DataSource getDataSourceBYKey(String key) {
		if (key == null || key.length() == 0) {
			return defaultTargetDataSource;
		}
		DataSource dataSource = targetDataSources.get(key);
		if (dataSource == null) {
			throw new IllegalArgumentException("没有数据源:" + key);
		}
		return dataSource;
	}
}
