/*
 * Provides generic table access over several named data sources. The query and update methods take
 * a data-source key, with the overloads at the end using the default key "", and build SQL from a
 * DynaBean. They either run its SQL entry as it is or generate a statement through SqlBuilder from
 * the table definition that getTableDef returns, and table definitions are kept in the read cache
 * when one is set. Inserts, updates and deletes made through insertOne, updateOne, delete and the
 * two cache-aware batch inserts then call cached. On a background thread, cached finds the SYS_APP
 * rows for the table and refreshes scene caches, system entity caches and the row's own cache
 * entry. Redis caches are preferred over memcached, and an iBATIS client on the default source is
 * built on first use.
 */
package cn.torlezo.dao;

import cn.torlezo.dynamicdatasource.DynamicDataSource;
import cn.torlezo.dynamicdatasource.DynamicJdbcTemplate;
import cn.torlezo.model.Cache;
import cn.torlezo.model.DynaBean;
import cn.torlezo.model.JedisCache;
import cn.torlezo.model.MemaCache;
import cn.torlezo.util.BeanUtils;
import cn.torlezo.util.CacheUtil;
import cn.torlezo.util.StrUtil;
import cn.torlezo.util.SyConstant;
import cn.torlezo.util.sql.SqlBuilder;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibatis.sqlmap.engine.impl.ExtendedSqlMapClient;
import com.ibatis.sqlmap.engine.transaction.TransactionConfig;
import com.ibatis.sqlmap.engine.transaction.TransactionManager;
import com.ibatis.sqlmap.engine.transaction.jdbc.JdbcTransactionConfig;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ParameterizedPreparedStatementSetter;

import redis.clients.jedis.Jedis;

/**
 * 基础DAO模型层
 * 
 */
public class BaseDao {
	/**
	 * Holds the role list in the quoted, comma-separated form that setRunPid produces, for example
	 * 'SYSTEM','A'.
	 */
	private String runPid = "";

	private final Log logger = LogFactory.getLog(BaseDao.class);

	@Resource(name = "dynamicDataSource")
	private DynamicDataSource dynamicDataSource;

	/**
	 * Supplies a JdbcTemplate for each data-source key; every SQL statement in this class runs
	 * through the template for the caller's key.
	 */
	@Resource(name = "dynamicJdbcTemplate")
	private DynamicJdbcTemplate dynamicJdbcTemplate;

	/**
	 * Redis read and write caches are kept apart so that reads and writes can go to different
	 * pools; memCached is used only when the matching Redis cache is absent.
	 */
	private JedisCache rJedisCache;
	private JedisCache wJedisCache;
	private MemaCache memCached;
	private SqlMapClient sqlMapClient;

	public void setDynamicDataSource(DynamicDataSource dynamicDataSource) {
		this.dynamicDataSource = dynamicDataSource;
	}

	public void setDynamicJdbcTemplate(
			DynamicJdbcTemplate dynamicJdbcTemplate) {
		this.dynamicJdbcTemplate = dynamicJdbcTemplate;
	}

	public JdbcTemplate getJdbcTemplate(String key) {
		return dynamicJdbcTemplate.getJdbcTemplateByKey(key);
	}

	public DataSource getDataSource(String key) {
		return dynamicDataSource.getDataSourceBYKey(key);
	}

	private JedisCache getWriteJedisCache() {
		return wJedisCache;
	}

	private JedisCache getReadJedisCache() {
		return rJedisCache;
	}

	public void setWriteJedisCache(JedisCache jedis) {
		this.wJedisCache = jedis;
	}

	public void setReadJedisCache(JedisCache jedis) {
		this.rJedisCache = jedis;
	}

	/**
	 * Falls back to memCached whenever no Redis write cache is set, so the result is null when
	 * neither cache was configured.
	 */
	public Cache getWriteCache() {
		if (getWriteJedisCache() != null) {
			return wJedisCache;
		} else {
			return memCached;
		}
	}

	/**
	 * Returns null when neither cache is set, and getTableDef then skips caching and always reads
	 * the table metadata from the database.
	 */
	public Cache getReadCache() {
		if (getReadJedisCache() != null) {
			return rJedisCache;
		} else if (memCached != null) {
			return memCached;
		} else {
			return null;
		}
	}

	public void setMemCached(MemaCache memCached) {
		this.memCached = memCached;
	}

	/**
	 * 查询满足条件的记录数
	 * 
	 * @param dynaBean
	 * @return
	 * @throws Exception
	 */
	public long findCountWithQuery(String key, DynaBean dynaBean)
			throws Exception {

		// A caller-supplied SQL entry wins over generated SQL, and the table definition is fetched
		// only when it is needed to build the count statement.
		String sql = "";
		if (dynaBean.getValues().containsKey("SQL")) {
			sql = dynaBean.getStr("SQL");
		} else {
			sql = SqlBuilder
					.getSelectCountSql(dynaBean, getTableDef(key, dynaBean.getStr("TABLE_CODE")));
		}
		JdbcTemplate jdbcTemplate = dynamicJdbcTemplate
				.getJdbcTemplateByKey(key);

		// Runs without bound parameters, so any P_ARGS in the bean are not used by the count
		// query.
		return jdbcTemplate.queryForLong(sql);
	}

	/**
	 * 条件或SQL中?占位符的参数值,在P_ARGS中按顺序给出
	 */
	private static Object[] args(DynaBean dynaBean) {
		// Falls back to an empty array when P_ARGS is absent; a value that is not an Object[]
		// raises ClassCastException here.
		return (Object[]) dynaBean.get("P_ARGS", new Object[0]);
	}

	/**
	 * 返回一行记录
	 * 
	 * @param key
	 * @param tableName
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public DynaBean findOneWithQuery(String key, String tableName, String id)
			throws Exception {
		List<DynaBean> dynaList = null;
		// Doubling single quotes keeps the id inside the quoted literal, so O'1 becomes ID='O''1';
		// a null id becomes the text null through String.valueOf.
		DynaBean dyBean = new DynaBean(tableName, " and ID='" + String.valueOf(id).replace("'", "''") + "'");
		// P_COUNT and P_SIZE are both set to 1 for SqlBuilder when it builds the select, and only
		// the first row of the result is returned.
		dyBean.set("P_COUNT", 1);
		dyBean.set("P_SIZE", 1);
		dynaList = findWithQueryNoCache(key, dyBean);
		if (dynaList.size() > 0) {
			return dynaList.get(0);
		}
		return null;
	}

	/**
	 * 返回一行记录
	 * 
	 * @param key
	 * @param tableName
	 * @param id
	 * @return Map
	 * @throws Exception
	 */
	public Map findOneWithQueryMap(String key, String tableName, String id)
			throws Exception {
		List<Map> dynaList = null;
		// Builds the same one-row lookup as findOneWithQuery but keeps each row as the Map from
		// JdbcTemplate instead of converting it to a DynaBean.
		DynaBean dyBean = new DynaBean(tableName, " and ID='" + String.valueOf(id).replace("'", "''") + "'");
		dyBean.set("P_COUNT", 1);
		dyBean.set("P_SIZE", 1);
		dynaList = findWithQueryNoCacheMap(key, dyBean);
		if (dynaList.size() > 0) {
			return dynaList.get(0);
		}
		return null;
	}

	/**
	 * 返回一行记录
	 * 
	 * @param key
	 * @param dynaBean
	 * @return
	 * @throws Exception
	 */
	public Map findOneWithQueryMap(String key, DynaBean dynaBean)
			throws Exception {
		// Returns null both for an empty result and for a null list, and otherwise the first row
		// of whatever the query returns.
		List<Map> mapList = findWithQueryMap(key, dynaBean, getTableDef(key, dynaBean.getStr("TABLE_CODE")));
		if (mapList == null || mapList.size() == 0)
			return null;
		return mapList.get(0);
	}

/**
	 * 从数据库读取数据到类 会自动判断是否分页查询 分页查询仅返回当前页数据 dynaBean里必须设置SQL或table
	 * @param dynaBean 中设置查询条件 
	 * @return 当DynaBean中包含SQL时 查询读SQL直接查询，如果没有，则按照where进行查询。
	 *注意：传入本函数的参数有可能是MAP类型，此种情况，必须单独提供查询语句。
	 * @throws Exception
	 */
	public List<DynaBean> findWithQueryNoCache(String key, DynaBean dynaBean)
			throws Exception {
		// Resolves the table definition from TABLE_CODE before the query, even when the bean
		// carries its own SQL.
		return findWithQueryNoCache(key, dynaBean, getTableDef(key, dynaBean.getStr("TABLE_CODE")));
	}

	/**
	 * 从数据库读取数据到类 会自动判断是否分页查询 分页查询仅返回当前页数据 dynaBean里必须设置SQL或table
	 * @param dynaBean 中设置查询条件 
	 * @param tableDef 查询的表定义信息 
	 * @return 当DynaBean中包含SQL时 查询读SQL直接查询，如果没有，则按照where进行查询。
	 *注意：传入本函数的参数有可能是MAP类型，此种情况，必须单独提供查询语句。
	 * @throws Exception
	 */
	public List<DynaBean> findWithQueryNoCache(String key, DynaBean dynaBean, DynaBean tableDef)
			throws Exception {
		String sql = "";
		if (dynaBean.getValues().containsKey("SQL")) {
			sql = dynaBean.getStr("SQL");
		} else {

			sql = SqlBuilder
					.getSelectSql(dynaBean, tableDef);
		}

		JdbcTemplate jdbcTemplate = dynamicJdbcTemplate
				.getJdbcTemplateByKey(key);
		// Binds P_ARGS in order to the ? placeholders, so the array length must match the
		// placeholder count of the chosen SQL.
		List list = jdbcTemplate.queryForList(sql, args(dynaBean));
		if (list != null && list.size() > 0) {
			// Each row map is converted to a DynaBean, and an empty result gives a new empty list
			// instead of null, so callers can index or iterate without a null check.
			return BeanUtils.listMapToDynaBean(list);
		} else {
			return new ArrayList<DynaBean>();
		}
	}

	/**
	 * 从数据库读取数据到类 会自动判断是否分页查询 分页查询仅返回当前页数据 dynaBean里必须设置SQL或table
	 * @param dynaBean 中设置查询条件 
	 * @return 当dynaBean中包含SQL时 查询读SQL直接查询，如果没有，则按照where进行查询。
	 * 分页查询仅返回当前页数据
	 *注意：传入本函数的参数有可能是MAP类型，此种情况，必须单独提供查询语句。
	 * @throws Exception
	 */
	public List<Map> findWithQueryMap(String key, DynaBean dynaBean)
			throws Exception {
		return findWithQueryMap(key, dynaBean, getTableDef(key, dynaBean.getStr("TABLE_CODE")));
	}
	
	/**
	 * 从数据库读取数据到类 会自动判断是否分页查询 分页查询仅返回当前页数据 dynaBean里必须设置SQL或table
	 * @param dynaBean 中设置查询条件 
	 * @param tableDef 查询的表定义信息 
	 * @return 当dynaBean中包含SQL时 查询读SQL直接查询，如果没有，则按照where进行查询。
	 * 分页查询仅返回当前页数据
	 *注意：传入本函数的参数有可能是MAP类型，此种情况，必须单独提供查询语句。
	 * @throws Exception
	 */
	public List<Map> findWithQueryMap(String key, DynaBean dynaBean, DynaBean tableDef)
			throws Exception {
		String sql = "";
		if (dynaBean.getValues().containsKey("SQL")) {
			sql = dynaBean.getStr("SQL");
		} else {

			sql = SqlBuilder
					.getSelectSql(dynaBean, tableDef);
		}

		JdbcTemplate jdbcTemplate = dynamicJdbcTemplate
				.getJdbcTemplateByKey(key);
		// Returns the raw list of row maps from queryForList, with column names as keys.
		List list = jdbcTemplate.queryForList(sql, args(dynaBean));
		if (list != null && list.size() > 0) {
			return list;
		} else {
			return new ArrayList<Map>();
		}
	}

	/**
	 * 从数据库读取数据到类 会自动判断是否分页查询 分页查询仅返回当前页数据 dynaList里必须设置SQL或table
	 * @param dynaBean 中设置查询条件 
	 * @return 当DynaBean中包含SQL时 查询读SQL直接查询，如果没有，则按照where进行查询。
	 * 分页查询仅返回当前页数据
	 *注意：传入本函数的参数有可能是MAP类型，此种情况，必须单独提供查询语句。
	 * @throws Exception
	 */
	public List<Map> findWithQueryNoCacheMap(String key, DynaBean dynaBean)
			throws Exception {
		return findWithQueryNoCacheMap(key, dynaBean, getTableDef(key, dynaBean.getStr("TABLE_CODE")));
	}

	/**
	 * 从数据库读取数据到类 会自动判断是否分页查询 分页查询仅返回当前页数据 dynaList里必须设置SQL或table
	 * @param dynaBean 中设置查询条件 
	 * @param tableDef 查询的表定义信息 
	 * @return 当DynaBean中包含SQL时 查询读SQL直接查询，如果没有，则按照where进行查询。
	 * 分页查询仅返回当前页数据
	 *注意：传入本函数的参数有可能是MAP类型，此种情况，必须单独提供查询语句。
	 * @throws Exception
	 */
	public List<Map> findWithQueryNoCacheMap(String key, DynaBean dynaBean, DynaBean tableDef) throws Exception {
		String sql = "";
		if (dynaBean.getValues().containsKey("SQL")) {
			sql = dynaBean.getStr("SQL");
		} else {

			sql = SqlBuilder
					.getSelectSql(dynaBean, tableDef);
		}

		JdbcTemplate jdbcTemplate = dynamicJdbcTemplate
				.getJdbcTemplateByKey(key);
		// Same query path as findWithQueryMap; neither method reads or writes any cache, so both
		// always hit the database.
		List list = jdbcTemplate.queryForList(sql, args(dynaBean));
		if (list != null && list.size() > 0) {
			return list;
		} else {
			return new ArrayList<Map>();
		}
	}

	/**
	 * 从数据库读取数据到类
	 * 
	 * @param dynaBean
	 *            中设置SQL或者表及字段名称 tableDef 是表的字段定义，可以根据字段名从 dynaBean中取值
	 * @return
	 * @throws Exception
	 */
	public List<DynaBean> findWithQuery(String key, DynaBean dynaBean,
			DynaBean tableDef) throws Exception {
		// Passes straight through to the uncached query with a caller-supplied table definition.
		return this.findWithQueryNoCache(key, dynaBean, tableDef);
	}

	/**
	 * 向数据库中插入数据，表名称及字段值均在传入参数中设置 传入的Bean不支持批量执行
	 * 
	 * @param beanList
	 * @return
	 * @throws Exception
	 */
	public long insertList(String key, List<DynaBean> beanList) throws Exception {

		// Inserts one row at a time through insertOne, so every row gets a fresh ID and starts its
		// own cache refresh, and the result is the sum of the affected-row counts.
		int batch = 0;
		for (DynaBean dynaBean : beanList) {
			batch += this.insertOne(key, dynaBean);
		}
		return batch;
	}

	/**
	 * 使用批处理插入DB，表名称及字段值均在传入参数中设置
	 * @throws Exception
	 * */
	public long insertBatList(String key, final List<DynaBean> beanList)
			throws Exception {
		DynaBean tableDef = null;
		// For an empty list tableDef stays null and is passed to SqlBuilder as is; for a non-empty
		// list the first bean's TABLE_CODE stands for the whole list.
		if (beanList.size() > 0) {
			tableDef = getTableDef(key, beanList.get(0).getStr("TABLE_CODE"));
		}
		int count = 0;
		// The whole list goes out as one generated statement, and count is that statement's
		// affected-row total.
		String sql = SqlBuilder.getBatInsertSql(beanList, false, tableDef);
		JdbcTemplate jdbcTemplate = dynamicJdbcTemplate
				.getJdbcTemplateByKey(key);
		count = jdbcTemplate.update(sql);
		final String k = key;
		// Starts a thread that calls cached for each bean, and cached starts one more thread per
		// bean, so the insert returns before any cache work is done.
		new Thread() {
			public void run() {
				for (DynaBean dynaBean : beanList) {
					cached(1, dynaBean, k);
				}
			};
		}.start();
		return count;
	}

	/**
	 * 批量insert，ID字段自动生成主键，插入后更新缓存
	 * 
	 * @param beanList
	 * @return
	 * @throws Exception
	 */
	public long insertBatListP(String key, final List<DynaBean> beanList)
			throws Exception {
		DynaBean tableDef = null;
		// An empty list returns -1 without touching the database, which tells the caller apart
		// from a real row count.
		if (beanList.size() <= 0) {
			return -1L;
		}
		tableDef = getTableDef(key, beanList.get(0).getStr("TABLE_CODE"));
		// The statement is generated from the first bean only and reused for every bean, so all
		// beans must belong to that bean's table.
		String sql = SqlBuilder.getInsertSql(beanList.get(0), true, tableDef);
		logger.info("BatSql:" + sql);
		JdbcTemplate jdbcTemplate = dynamicJdbcTemplate
				.getJdbcTemplateByKey(key);
		// ALL_FIELDS gives the column order; placeholder f is filled from field f-1, so the SQL
		// from getInsertSql must list its columns in the same order.
		final List<DynaBean> tableFields = (ArrayList<DynaBean>) tableDef
				.get("ALL_FIELDS");
		final int fieldCount = tableFields.size();
		// Sends the beans in groups of 5000, so 12000 beans go as batches of 5000, 5000 and 2000.
		jdbcTemplate.batchUpdate(sql, beanList, 5000,
				new ParameterizedPreparedStatementSetter<DynaBean>() {
					public void setValues(PreparedStatement ps, DynaBean arg)
							throws SQLException {
						for (int f = 1; f <= fieldCount; f++) {
							DynaBean tableField = tableFields.get(f - 1);
							// A field whose code is a suffix of "ID", such as ID itself, gets a
							// new UUID; the UUID is also written into the bean, so the cache
							// refresh later sees the stored ID.
							if ("ID".endsWith(tableField.getStr("FIELD_CODE"))) {
								ps.setObject(f, arg.set("ID", SyConstant.getUUID()).get("ID"));
							} else {
								// A missing value in the bean falls back to the column's
								// FIELD_DEFAULT, or to an empty string when there is no default.
								String defValue = tableField.getStr(
										"FIELD_DEFAULT", "");
								String fieldValue = arg.getStr(
										tableField.getStr("FIELD_CODE"),
										defValue);
								// Turns each "&" plus full-width punctuation pair back into its
								// ASCII sign, for example "&，" into "," and "&＼" into a single
								// backslash (the replacement string "\\\\" yields one backslash in
								// replaceAll).
								fieldValue = fieldValue.replaceAll("&“", "\"").replaceAll("&：", ":").replaceAll("&，", ",").
										replaceAll("&；", ";").replaceAll("&＼", "\\\\").replaceAll("&＇", "'").
										replaceAll("&［", "[").replaceAll("&］", "]").replaceAll("&｛", "{").
										replaceAll("&｝", "}");
								ps.setObject(f, fieldValue);
							}
						}
					}
				});
		final String k = key;
		new Thread() {
			public void run() {
				for (DynaBean dynaBean : beanList) {
					cached(1, dynaBean, k);
				}
			};
		}.start();
		// Returns the number of beans submitted, not a count reported by the database.
		return beanList.size();
	}

	/**
	 * 批量insert，ID字段自动生成主键，不更新缓存
	 * 
	 * @param beanList
	 * @return
	 * @throws Exception
	 */
	public long insertBatListP2(String key, final List<DynaBean> beanList)
			throws Exception {
		DynaBean tableDef = null;
		if (beanList.size() <= 0) {
			return -1L;
		}
		tableDef = getTableDef(key, beanList.get(0).getStr("TABLE_CODE"));
		String sql = SqlBuilder.getInsertSql(beanList.get(0), true, tableDef);
		logger.info("BatSql:" + sql);
		JdbcTemplate jdbcTemplate = dynamicJdbcTemplate
				.getJdbcTemplateByKey(key);
		final List<DynaBean> tableFields = (ArrayList<DynaBean>) tableDef
				.get("ALL_FIELDS");
		final int fieldCount = tableFields.size();
		jdbcTemplate.batchUpdate(sql, beanList, 5000,
				new ParameterizedPreparedStatementSetter<DynaBean>() {
					public void setValues(PreparedStatement ps, DynaBean arg)
							throws SQLException {
						for (int f = 1; f <= fieldCount; f++) {
							DynaBean tableField = tableFields.get(f - 1);
							if ("ID".endsWith(tableField.getStr("FIELD_CODE"))) {
								// Unlike insertBatListP, the new UUID is bound to the statement
								// only and never stored in the bean, which is acceptable here
								// because no cache refresh follows.
								ps.setObject(f, SyConstant.getUUID());
							} else {
								String defValue = tableField.getStr(
										"FIELD_DEFAULT", "");
								String fieldValue = arg.getStr(
										tableField.getStr("FIELD_CODE"),
										defValue);
								fieldValue = fieldValue.replaceAll("&“", "\"").replaceAll("&：", ":").replaceAll("&，", ",").
										replaceAll("&；", ";").replaceAll("&＼", "\\\\").replaceAll("&＇", "'").
										replaceAll("&［", "[").replaceAll("&］", "]").replaceAll("&｛", "{").
										replaceAll("&｝", "}");
								ps.setObject(f, fieldValue);
							}
						}
					}
				});
		// No cached call follows, so rows inserted here leave scene and entity caches unchanged.
		return beanList.size();
	}

	/**
	 * 向数据库中插入一行数据，表名称及字段值均在传入参数中设置
	 * 
	 * @param dynaBean
	 *            --当DynaBean属性中包含SQL属性时，读取SQL属性执行插入操作。
	 * @return 返回受影响的行数
	 * @throws Exception
	 */
	public long insertOne(String key, DynaBean dynaBean) throws Exception {
		// Table definition lookup comes first; getTableDef returns null on a metadata failure, and
		// that null is passed on to the three-argument insertOne.
		DynaBean tabledef = getTableDef(key, dynaBean.getStr("TABLE_CODE"));
		return insertOne(key, dynaBean, tabledef);
	}

	/**
	 * 向数据库中插入一行数据，表名称及字段值均在传入参数中设置
	 * @param dynaBean --当DynaBean属性中包含SQL属性时，读取SQL属性执行插入操作。
	 * @param tableDef 表字段定义信息 
	 * @return 返回受影响的行数
	 * @throws Exception
	 */
	public long insertOne(String key, DynaBean dynaBean, DynaBean tableDef) throws Exception {
		String sql = "";
		if (dynaBean.getValues().containsKey("SQL")) {
			sql = dynaBean.getStr("SQL");
		} else {
			// Generated inserts always overwrite any ID already in the bean with a new UUID; a
			// caller-supplied SQL entry keeps the bean's ID untouched.
			dynaBean.setStr("ID", SyConstant.getUUID());
			sql = SqlBuilder.getInsertSql(dynaBean, false, tableDef);
		}
		JdbcTemplate jdbcTemplate = dynamicJdbcTemplate
				.getJdbcTemplateByKey(key);
		long result = jdbcTemplate.update(sql);
		// Cache maintenance runs only after the update succeeds, since an exception from update
		// skips it; it then runs on its own thread, so the returned count does not wait for it.
		cached(1, dynaBean, key);
		return result;
	}

	/**
	 * 根据配置对实体操作的增删改查 缓存的维护
	 * 
	 * @param action
	 *            1 - 新增，2 - 修改，3 - 删除
	 * @param dynaBean
	 *            数据DynaBean where串联
	 * @param dbkey
	 *            数据源标识
	 */
	private void cached(int action, DynaBean dynaBean, final String dbkey) {
		// All work happens on a new thread, and every failure is printed or logged there, so the
		// database change made by the caller is never undone and no exception reaches the caller.
		final BaseDao dao = this;
		new Thread() {
			@Override
			public void run() {
				List<DynaBean> appList = null;
				try {
					// Finds the applications whose MAINTABLE is the changed table on the default
					// data source; if this lookup fails, the whole refresh for this bean is
					// abandoned.
					appList = dao.findWithQueryNoCache("",new DynaBean(
							"SYS_APP", "and MAINTABLE='"
									+ String.valueOf(dynaBean.getStr("TABLE_CODE")).replace("'", "''") + "'"));
				} catch (Exception e1) {
					e1.printStackTrace();
					return;
				}
				for (DynaBean appBean : appList) {
					// 查找应用对应的场景，更新场景缓存
					// 查找应用对应的场景及子实体，更新场景
					if(!appBean.getStr("APPMODEL", "").equals("SYSTEM")){
						List<Map> mapSceneList = null;
						try {
							mapSceneList = dao.findWithQueryMap("",
									new DynaBean("SYS_CACHE", "and ENABLE='Y' and APPID='"
											+ String.valueOf(appBean.getStr("APPID")).replace("'", "''") + "'"));
						} catch (Exception e) {
							e.printStackTrace();
							mapSceneList = new ArrayList<Map>();
						}
						for (Map map : mapSceneList) {
							Jedis jedis = null;
							try {
								// Borrows a Jedis connection from the write cache's pool for each
								// scene; the finally block returns it through shutdown even when
								// the rebuild throws.
								jedis = (Jedis) dao.getWriteCache().getRealCache(
										dao.getWriteCache().getWritejedisPool());
								DynaBean sceneBean = new DynaBean();
								sceneBean.setValues(map);
								// SQLFIELDS is a comma list of field names handed to initSceneData
								// as keys; an absent value gives one empty key.
								String[] keys = sceneBean.getStr("SQLFIELDS", "")
										.split(",");
								List<Map> cacheLinkList = dao
										.findWithQueryMap("",
												new DynaBean(
														"SYS_CACHELINK",
														" and PID='"
																+ String.valueOf(sceneBean.getStr("PID")).replace("'", "''")
																+ "' and ENABLE='Y' and SCENEID='"
																+ String.valueOf(sceneBean.getStr("SCENEID")).replace("'", "''")
																+ "'"));
								CacheUtil.initSceneData(dao.getWriteCache(),
										dao.getReadCache(), map, dynaBean.getValues(), keys,
										appBean, cacheLinkList, dao, jedis);
							} catch (Exception ex) {
								ex.printStackTrace();
							} finally {
								if (jedis != null) {
									dao.getWriteCache().shutdown(dao.getWriteCache()
											.getWritejedisPool(), jedis);
								
								}
							}
						}
					}	
					// System entity caches are reloaded only for applications that enable caching
					// or run in SYSTEM model, and the inner check narrows this to SYSTEM model
					// alone.
					if (appBean != null
							&& (appBean.getStr("ENABLECACHE", "N").equals("Y") || appBean
									.getStr("APPMODEL", "").equals("SYSTEM"))) {
						if (appBean.getStr("APPMODEL", "").equals("SYSTEM")) {
						// 重新加载系统实体
							switch (action) {
							case 1:
							case 2:
								// A default-source connection is opened for every insert or update
								// on a SYSTEM application, though only the SYSAPP branch passes it
								// on; the finally block closes it in all cases.
								Connection conn = null;
								try {
									conn = dynamicDataSource
											.getDataSourceBYKey("")
											.getConnection();
									// The switch on APPID chooses which system cache to rebuild;
									// the APPID of the changed bean tells that initializer which
									// entry to reload.
									switch (appBean.getStr("APPID")) {
									case "SYSAPPLINKS":
										CacheUtil.initSysAppLinks(dao
												.getWriteCache(), dao,
												dynaBean.getStr("APPID"));
										break;
									case "SYSAPPFIELDS":
												CacheUtil.initSysAppFields(dao.getWriteCache(),
														dao, dynaBean.getStr("APPID"));
										break;
									case "SYSAPPBUTTONS":
										CacheUtil.initSysAppButtons(dao
												.getWriteCache(), dao,
												dynaBean.getStr("APPID"));
										break;
									case "SYSAPP":
										CacheUtil.initSysapp(dao
												.getWriteCache(), appBean, dao, conn);
										break;
									case "SYSDICDETAIL":
									case "SYSDICAPPDETAIL":
									case "SYSDICAPP":
									case "SYSDIC":
										CacheUtil.initSysAppSysDic(dao.getWriteCache(),dao,dynaBean.getStr("APPID"));
										break;
									default:
										break;
									}
									
								} catch (Exception e) {
									e.printStackTrace();
									logger.error(e.getMessage());
								}finally{
									try {
										if(conn!=null&&!conn.isClosed()){
										conn.close();	
										}
									} catch (SQLException e) {
										e.printStackTrace();
										logger.error(e.getMessage());
									}
								}
								break;
							case 3:
								// 从缓存中删除数据
								String[] ids = dynaBean
										.getStr("WHERE", "").split("'");
								for (String id : ids) {
									DynaBean child = null;
									switch (appBean.getStr("APPID")) {
									case "SYSAPPLINKS":
										child = CacheUtil
												.getDynaBeanLocKeyTypeCache(dao
														.getReadCache(), "SYSAPPLINKS",
														id);
										if (child != null) {
											try {
												CacheUtil.initSysAppLinks(dao
														.getWriteCache(), dao,child.getStr("APPID"));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										break;
									case "SYSAPPFIELDS":
										child = CacheUtil
												.getDynaBeanLocKeyTypeCache(dao
														.getReadCache(), "SYSAPPFIELDS",
														id);
										if (child != null) {
											try {
												CacheUtil.initSysAppFields(dao
														.getWriteCache(), dao,
														child.getStr("APPID"));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										break;
									case "SYSAPPBUTTONS":
										child = CacheUtil
												.getDynaBeanLocKeyTypeCache(dao
														.getReadCache(),
														"SYSAPPBUTTONS", id);
										if (child != null) {
											try {
												CacheUtil.initSysAppButtons(dao
														.getWriteCache(), dao,
														child.getStr("APPID"));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										break;
									case "SYSROLE":
										child = CacheUtil
												.getDynaBeanLocKeyTypeCache(dao
														.getReadCache(), "SYSROLE", id);
										if(child!=null){
										CacheUtil.removeLocKeyTypeCache(
												dao.getWriteCache(), "SYSROLE",
												child.getStr("ROLEID"));
										}
										// 不中断，继续执行SYSAPP的处理
									case "SYSAPP":
										child = CacheUtil
												.getDynaBeanLocKeyTypeCache(dao
														.getReadCache(), "SYSAPP", id);
										if (child != null) {
											CacheUtil.removeSysapp(dao
													.getWriteCache(), child.getStr("APPID"));
										}
										break;
									case "SYSDICDETAIL":
									case "SYSDICAPPDETAIL":
									case "SYSDICAPP":
									case "SYSDIC":
										child = CacheUtil
												.getDynaBeanLocKeyTypeCache(dao
														.getReadCache(), "SYSAPP", id);
										if (child != null) {
											try {
												CacheUtil.initSysAppSysDic(dao
														.getWriteCache(), dao,
														child.getStr("DICID"));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										break;
									case "SYSMENU":
										child = CacheUtil
												.getDynaBeanLocKeyTypeCache(dao
														.getReadCache(), "SYSMENU", id);
										if(child!=null){
										CacheUtil.removeLocKeyTypeCache(
												dao.getWriteCache(), "SYSMENU",
												child.getStr("MENUID"));
										}
										break;
									case "SYSPARAM":
										child = CacheUtil
												.getDynaBeanLocKeyTypeCache(dao
														.getReadCache(), "SYSPARAM", id);
										if(child!=null){
										CacheUtil.removeLocKeyTypeCache(
												dao.getWriteCache(), "SYSPARAM",
												child.getStr("PARAMID"));
										}
										break;
									default:
										break;
									}
								}
								break;
							default:
								break;
							}
						}
					
					}

					if (appBean != null
							&& (appBean.getStr("ENABLECACHE", "N").equals("Y") || appBean
									.getStr("APPMODEL", "").equals("SYSTEM"))) {
						// After the entity caches, the changed row itself is stored or removed in
						// the write cache under its ID, but only when that cache reports it is in
						// use.
						if (dao.getWriteCache().getEnUsed()) {
							switch (action) {
							case 1:
							case 2:
								// Rows without an ID are not cached, so an insert or update made
								// with a caller-supplied SQL entry and no ID leaves this cache
								// alone.
								if (dynaBean.getStr("ID", "").length() != 0) {
									dao.getWriteCache().setDynaBean(dynaBean.getStr("ID"),
											dynaBean);
								}
								break;
							case 3:
								// 从缓存中删除数据
								String[] ids = dynaBean.getStr("WHERE", "")
										.split("'");
								for (String id : ids) {
									// Each WHERE piece is first checked in the read cache and
									// deleted from the write cache only if present there.
									if (dao.getReadCache().isexist(id)) {
										dao.getWriteCache().delete(id);
									}
								}
								break;

							default:
								break;
							}
						}

					}
				}

			}
		}.start();
	
	}

	/**
	 * 向数据库中更新多行数据
	 * 
	 * @param beanList
	 * @return
	 * @throws Exception
	 */
	public long updateBatList(String key, List<DynaBean> beanList,
			DynaBean tableDef) throws Exception {

		// Each row is a separate updateOne call, with its own statement, table definition lookup
		// and cache refresh thread; the result is the summed affected-row count.
		int batch = 0;
		for (DynaBean dynaBean : beanList) {
			batch += this.updateOne(key, dynaBean);
		}
		return batch;
	}

	/**
	 * 向数据库中更新多行数据
	 * 
	 * @param beanList
	 * @return
	 * @throws Exception
	 */
	public long updateList(String key, List<DynaBean> beanList)
			throws Exception {

		// Same per-row path as updateBatList, with the table definition resolved from each bean's
		// TABLE_CODE.
		int i = 0;
		for (DynaBean dynaBean : beanList) {
			i += this.updateOne(key, dynaBean);
		}
		return i;

	}

	/**
	 * 向DB中更新一行数据，使用 tableDef 进行判断
	 * @param dynaBean 中设置修改条件信息
	 * @param tableDef 表定义信息
	 * @return 返回受影响的行数
	 * @throws Exception
	 */
	public long updateOne(String key, DynaBean dynaBean, DynaBean tableDef)
			throws Exception {
		String sql = "";
		// As with inserts, a caller-supplied SQL entry replaces the statement that would be
		// generated from the bean and the table definition.
		if (dynaBean.getValues().containsKey("SQL")) {
			sql = dynaBean.getStr("SQL");
		} else {
			//更新时，生成更新SQL,使用更新语句。
			sql = SqlBuilder.getUpdateSql(dynaBean, false, false, tableDef);
		}
		JdbcTemplate jdbcTemplate = dynamicJdbcTemplate
				.getJdbcTemplateByKey(key);
		int result = jdbcTemplate.update(sql);
		// Action 2 makes cached rebuild the system caches for SYSTEM applications and store the
		// bean again under its ID.
		cached(2, dynaBean, key);
		return result;
	}

	/**
	 * 向DB中更新一行数据，使用类的DynaBean的TABLE_CODE进行判断
	 * @param dynaBean 中设置修改条件信息
	 * @return 返回受影响的行数
	 * @throws Exception
	 */
	public long updateOne(String key, DynaBean dynaBean) throws Exception {
		return this.updateOne(key, dynaBean, getTableDef(key, dynaBean.getStr("TABLE_CODE")));
	}

	/**
	 * 向DB中删除一行数据，使用类的DynaBean的TABLE_CODE进行判断
	 * @param dynaBean 中设置删除条件信息
	 * @return 返回1
	 * @throws Exception
	 */
	public long delete(String key, DynaBean dynaBean) throws Exception {

		return this.delete(key, dynaBean, getTableDef(key, dynaBean.getStr("TABLE_CODE")));
	}

	/**
	 * 向DB中删除一行数据，使用类的DynaBean的TABLE_CODE进行判断
	 * @param dynaBean 中设置删除条件信息
	 * @param tableDef 表定义信息
	 * @return 返回1
	 * @throws Exception
	 */
	public long delete(String key, DynaBean dynaBean, DynaBean tableDef)
			throws Exception {

		// The delete statement is always generated from the bean and table definition; an SQL
		// entry in the bean is not looked at here.
		String sql = SqlBuilder.getDeleteSql(dynaBean, false, false, tableDef);
		JdbcTemplate jdbcTemplate = dynamicJdbcTemplate
				.getJdbcTemplateByKey(key);
		jdbcTemplate.update(sql);
		// Action 3 makes cached remove entries whose ids are parsed from the bean's WHERE text, so
		// that text must quote the ids.
		cached(3, dynaBean, key);
		// Returns 1 whatever number of rows the statement removed.
		return 1;
	}

	/**
	 * 直接通过sql更新数据
	 * 
	 * @param sql
	 * @return
	 */
	public int updateBySql(String key, String sql) {
		JdbcTemplate jdbcTemplate = dynamicJdbcTemplate
				.getJdbcTemplateByKey(key);
		// Runs raw SQL with no cache maintenance, so any cached copy of the changed rows is left
		// as it was.
		return jdbcTemplate.update(sql);
	}

	/**
	 * 从表中获取相应表的表结构定义
	 * 
	 * @param tableName
	 */
	public DynaBean getTableDef(String key, String tableName) {
		// Upper-casing comes before the try block, so a null table name throws
		// NullPointerException to the caller instead of returning null.
		tableName = tableName.toUpperCase();
		Connection conn = null;
		try {
			DynaBean bean = null;
			Cache cache = this.getReadCache();
			if (cache != null) {
				bean = (DynaBean) CacheUtil.getLocKeyTypeCache(cache, "SYSTABLEDEF",
						tableName);
			}
			if (bean == null) {
				// Table metadata is always read through the default data source "", whatever key
				// the caller passed.
				DataSource dataSource = dynamicDataSource.getDataSourceBYKey("");
				conn = dataSource.getConnection();
				bean = SqlBuilder.getTableDef(tableName, conn);
				if (cache != null) {
					// Stores the definition under "SYSTABLEDEF" joined to the table name, so later
					// calls can skip the JDBC metadata read.
					CacheUtil.setLocKeyCache(cache, "SYSTABLEDEF" + tableName,
							bean);
				}
			}
			return bean;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}finally{
			try {
				if(conn!=null&&!conn.isClosed()){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
			}
		}

		return null;
	}

	/**
	 * 获取权限角色ID
	 * 
	 * @return
	 */
	public String getRunPid() {
		return runPid;
	}

	/**
	 * 设置权限角色ID
	 * 
	 * @param runPid
	 *            要设置的 runPid
	 */
	public void setRunPid(String runPid) {
		// An empty input becomes 'SYSTEM'; A,B becomes 'SYSTEM','A','B'; any input that already
		// contains the text SYSTEM is quoted without a prefix.
		if (StrUtil.isEmpty(runPid)) {
			runPid = "SYSTEM";
		} else {
			if (runPid.indexOf("SYSTEM") == -1) {
				runPid = "SYSTEM" + "," + runPid;
			}
		}
		// Both ASCII and full-width commas become quote-comma-quote, so "SYSTEM，X" turns into
		// 'SYSTEM','X', a list of quoted SQL literals.
		runPid = "'" + runPid.replaceAll("[，,]", "','") + "'";
		this.runPid = runPid;
	}

	// 默认数据源(标识为"")上的同名方法

	public DataSource getDataSource() {
		return getDataSource("");
	}

	public DynaBean getTableDef(String tableName) {
		return getTableDef("", tableName);
	}

	public long findCountWithQuery(DynaBean dynaBean) throws Exception {
		return findCountWithQuery("", dynaBean);
	}

	public DynaBean findOneWithQuery(String tableName, String id) throws Exception {
		return findOneWithQuery("", tableName, id);
	}

	public Map findOneWithQueryMap(String tableName, String id) throws Exception {
		return findOneWithQueryMap("", tableName, id);
	}

	public List<DynaBean> findWithQueryNoCache(DynaBean dynaBean) throws Exception {
		return findWithQueryNoCache("", dynaBean);
	}

	public List<Map> findWithQueryMap(DynaBean dynaBean) throws Exception {
		return findWithQueryMap("", dynaBean);
	}

	public List<Map> findWithQueryNoCacheMap(DynaBean dynaBean) throws Exception {
		return findWithQueryNoCacheMap("", dynaBean);
	}

	public long insertList(List<DynaBean> beanList) throws Exception {
		return insertList("", beanList);
	}

	public long insertBatList(List<DynaBean> beanList) throws Exception {
		return insertBatList("", beanList);
	}

	public long insertOne(DynaBean dynaBean) throws Exception {
		return insertOne("", dynaBean);
	}

	public long insertOne(DynaBean dynaBean, DynaBean tableDef) throws Exception {
		return insertOne("", dynaBean, tableDef);
	}

	public long updateBatList(List<DynaBean> beanList, DynaBean tableDef) throws Exception {
		return updateBatList("", beanList, tableDef);
	}

	public long updateList(List<DynaBean> beanList) throws Exception {
		return updateList("", beanList);
	}

	public long updateOne(DynaBean dynaBean, DynaBean tableDef) throws Exception {
		return updateOne("", dynaBean, tableDef);
	}

	public long updateOne(DynaBean dynaBean) throws Exception {
		return updateOne("", dynaBean);
	}

	public long delete(DynaBean dynaBean) throws Exception {
		return delete("", dynaBean);
	}

	public long delete(DynaBean dynaBean, DynaBean tableDef) throws Exception {
		return delete("", dynaBean, tableDef);
	}

	/**
	 * 默认数据源上的iBATIS客户端,映射文件 general 执行 SQLAdapter 的语句
	 */
	public synchronized SqlMapClient getSqlMapClient() {
		// Synchronized lazy setup builds the client once; if building fails the field stays null
		// and the next call tries again.
		if (sqlMapClient == null) {
			// The configuration is read from sqlmap-config.xml on the classpath, and
			// try-with-resources closes the reader once the client is built.
			try (Reader reader = Resources.getResourceAsReader("sqlmap-config.xml")) {
				SqlMapClient client = SqlMapClientBuilder.buildSqlMapClient(reader);
				TransactionConfig config = new JdbcTransactionConfig();
				config.setDataSource(getDataSource());
				config.initialize(new Properties());
				((ExtendedSqlMapClient) client).getDelegate().setTxManager(new TransactionManager(config));
				sqlMapClient = client;
			} catch (Exception e) {
				// Setup errors are wrapped in an unchecked exception that names the configuration
				// file, so callers need no throws clause.
				throw new IllegalStateException("sqlmap-config.xml", e);
			}
		}
		return sqlMapClient;
	}
}
