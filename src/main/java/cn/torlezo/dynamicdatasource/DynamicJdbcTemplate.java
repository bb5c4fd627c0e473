/*
 * Builds one JdbcTemplate per data-source key on first use and reuses it afterwards. A null key is
 * stored as "", which resolves to the default data source.
 */
package cn.torlezo.dynamicdatasource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 多数据源的JdbcTemplate:每个数据源标识一个JdbcTemplate
 */
public class DynamicJdbcTemplate {
	private DynamicDataSource dynamicDataSource;
	private final Map<String, JdbcTemplate> templates = new ConcurrentHashMap<String, JdbcTemplate>();

	public void setDynamicDataSource(DynamicDataSource dynamicDataSource) {
		this.dynamicDataSource = dynamicDataSource;
	}

	public JdbcTemplate getJdbcTemplateByKey(String key) {
		String k = key == null ? "" : key;
		JdbcTemplate template = templates.get(k);
		// An unknown key throws from getDataSourceBYKey before the put, so nothing is cached for
		// it.
		if (template == null) {
			template = new JdbcTemplate(dynamicDataSource.getDataSourceBYKey(k));
			templates.put(k, template);
		}
		return template;
	}
}
