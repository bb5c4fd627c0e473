/*
 * Keeps applications with their fields, buttons and links, plus dictionaries and system tables, in
 * a Cache's local map, and writes scene data as JSON strings through a write-pool connection.
 * Local keys join a type prefix to a key, such as SYSAPP plus an APPID or an ID. initSysapp stores
 * the application before its child loaders run, because initAppChildren looks the application up
 * again by APPID to attach the child lists. clearCache empties the local map and rebuilds it from
 * the database. initSceneDataList walks each scene's main table and passes every row to
 * initSceneData, which builds the key with getSceneKey and attaches linked application rows.
 */
package cn.torlezo.util;

import cn.torlezo.dao.BaseDao;
import cn.torlezo.model.Cache;
import cn.torlezo.model.DynaBean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 缓存工具:本地缓存的键为 类型+键,远程缓存(Redis)的键为 类型+键 或 场景+场景字段值
 */
public class CacheUtil {
	private static Logger logger = Logger.getLogger(CacheUtil.class);

	public static Object getLocKeyTypeCache(Cache cache, String type, String key) {
		// This lookup alone tolerates a null cache and returns null for it; the other helpers call
		// the cache directly. A type "SYSAPP" with key "A1" reads "SYSAPPA1".
		return cache == null ? null : cache.getLocKey(type + key);
	}

	public static boolean setLocKeyCache(Cache cache, String key, Object value) {
		return cache.setLocKey(key, value);
	}

	public static DynaBean getDynaBeanLocKeyTypeCache(Cache cache, String type, String key) {
		return (DynaBean) getLocKeyTypeCache(cache, type, key);
	}

	public static boolean removeLocKeyTypeCache(Cache cache, String type, String key) {
		return cache.removeLocKey(type + key);
	}

	/**
	 * 缓存中的应用,含P_APPFIELDS、P_APPBUTTONS、P_APPLINKS;没有缓存时返回null
	 */
	public static DynaBean getSysapp(Cache cache, String appId, BaseDao dao) {
		return getDynaBeanLocKeyTypeCache(cache, "SYSAPP", appId);
	}

	/**
	 * 加载应用及其字段、按钮、关联到本地缓存,按APPID和ID各存一份;用后关闭传入的连接
	 */
	public static void initSysapp(Cache cache, DynaBean appBean, BaseDao dao, Connection conn) throws Exception {
		try {
			DynaBean app = DynaBean.clone(appBean);
			// AID mirrors APPID on the cached application.
			app.set("AID", app.getStr("APPID"));
			cache.setLocKey("SYSAPP" + app.getStr("APPID"), app);
			// The same object goes under both keys, so lists attached later through the APPID key
			// are also seen through the ID key.
			cache.setLocKey("SYSAPP" + app.getStr("ID"), app);
			// These loaders must run after the two setLocKey calls, or initAppChildren finds no
			// cached application and attaches no lists.
			initSysAppFields(cache, dao, app.getStr("APPID"));
			initSysAppButtons(cache, dao, app.getStr("APPID"));
			initSysAppLinks(cache, dao, app.getStr("APPID"));
		} finally {
			if (conn != null) {
				// The passed connection is closed even when loading fails; clearCache passes null,
				// so nothing is closed there.
				conn.close();
			}
		}
	}

	public static void removeSysapp(Cache cache, String appId) {
		// The application is read before its APPID entry is removed, because its ID is needed to
		// remove the second key.
		DynaBean app = getSysapp(cache, appId, null);
		if (app != null) {
			cache.removeLocKey("SYSAPP" + app.getStr("ID"));
		}
		cache.removeLocKey("SYSAPP" + appId);
	}

	public static void initSysAppFields(Cache cache, BaseDao dao, String appId) throws Exception {
		initAppChildren(cache, dao, appId, "SYSAPPFIELDS", "P_APPFIELDS",
				"select * from SYS_APPFIELDS where APPID=? order by SORT, FIELDCODE");
	}

	public static void initSysAppButtons(Cache cache, BaseDao dao, String appId) throws Exception {
		initAppChildren(cache, dao, appId, "SYSAPPBUTTONS", "P_APPBUTTONS",
				"select * from SYS_APPBUTTONS where APPID=? order by SORT");
	}

	public static void initSysAppLinks(Cache cache, BaseDao dao, String appId) throws Exception {
		initAppChildren(cache, dao, appId, "SYSAPPLINKS", "P_APPLINKS",
				"select * from SYS_APPLINKS where MAINAPP=? order by SORT");
	}

	private static void initAppChildren(Cache cache, BaseDao dao, String appId, String type, String listKey,
			String sql) {
		// Spring's queryForList returns one map per row; for links the query matches MAINAPP, yet
		// each child still gets APPID set to appId below.
		List<Map<String, Object>> rows = dao.getJdbcTemplate("").queryForList(sql, appId);
		for (Map<String, Object> row : rows) {
			DynaBean child = new DynaBean();
			child.getValues().putAll(row);
			child.set("APPID", appId);
			// Each child is cached on its own under type plus the row's ID, for example
			// SYSAPPFIELDS plus the field row ID.
			cache.setLocKey(type + row.get("ID"), child);
		}
		DynaBean app = getSysapp(cache, appId, dao);
		if (app != null) {
			// The application receives the raw row maps rather than the child beans; if it is not
			// cached, only the individual children are stored.
			app.set(listKey, new ArrayList<Map>(rows));
		}
	}

	/**
	 * 加载字典明细到本地缓存
	 */
	public static void initSysAppSysDic(Cache cache, BaseDao dao, String dicId) throws Exception {
		// The whole detail list for one dictionary is stored under a single key, SYSDIC plus
		// dicId.
		cache.setLocKey("SYSDIC" + dicId, dao.getJdbcTemplate("")
				.queryForList("select * from SYS_DICDETAIL where DICID=? order by SORT", dicId));
	}

	/**
	 * 清空本地缓存,重新加载应用、产品、参数、角色、菜单
	 */
	public static void clearCache(BaseDao dao) {
		Cache cache = dao.getWriteCache();
		if (cache == null) {
			return;
		}
		// The local map is emptied before reloading, so reads during the reload can miss entries.
		cache.getLocalCache().clear();
		try {
			for (DynaBean app : dao.findWithQueryNoCache(new DynaBean("SYS_APP"))) {
				initSysapp(cache, app, dao, null);
			}
			loadTable(cache, dao, "SYS_PRODUCT", "SYSPRODUCT", "PID");
			loadTable(cache, dao, "SYS_PARAM", "SYSPARAM", "PARAMID");
			loadTable(cache, dao, "SYS_ROLE", "SYSROLE", "ROLEID");
			loadTable(cache, dao, "SYS_MENU", "SYSMENU", "MENUID");
		} catch (Exception e) {
			// The first failure stops all remaining loads, leaving the cache partly filled; the
			// error is logged, not thrown.
			logger.error("加载缓存失败", e);
		}
	}

	private static void loadTable(Cache cache, BaseDao dao, String table, String type, String codeField)
			throws Exception {
		for (DynaBean bean : dao.findWithQueryNoCache(new DynaBean(table))) {
			// Each row is stored twice, by ID and by its code column, so SYSPARAM plus the row ID
			// and SYSPARAM plus PARAMID return the same bean.
			cache.setLocKey(type + bean.getStr("ID"), bean);
			cache.setLocKey(type + bean.getStr(codeField), bean);
		}
	}

	public static boolean setTypeCache(Cache cache, String type, String key, String value) {
		return cache.setStr(type + key, value);
	}

	public static String getTypeCache(Cache cache, String type, String key) {
		return cache.getStr(type + key);
	}

	/**
	 * 场景缓存的键:场景ID加场景字段的值;缺少字段值时返回null
	 */
	public static String getSceneKey(String sceneId, String[] keys, Map values) {
		StringBuilder key = new StringBuilder(sceneId);
		for (String field : keys) {
			// Field names are trimmed, so " B" in SQLFIELDS still reads B. With sceneId "S1",
			// fields A and B, and values A=1, B=x, the key is "S1_1_x".
			Object value = values.get(field.trim());
			if (value == null || value.toString().length() == 0) {
				// A missing or empty field value means the row cannot be keyed, so it is not
				// cached at all.
				return null;
			}
			key.append("_").append(value);
		}
		return key.toString();
	}

	/**
	 * 刷新场景列表:每个场景缓存其应用的全部数据
	 */
	public static void initSceneDataList(Cache writeCache, Cache readCache, List<Map> sceneList, BaseDao dao)
			throws Exception {
		for (Map scene : sceneList) {
			List<DynaBean> apps = dao.findWithQueryNoCache(new DynaBean("SYS_APP", " and APPID='"
					+ String.valueOf(scene.get("APPID")).replace("'", "''") + "'"));
			// Scenes whose APPID matches no application are skipped.
			if (apps.size() == 0) {
				continue;
			}
			DynaBean appBean = apps.get(0);
			String[] keys = String.valueOf(scene.get("SQLFIELDS")).split(",");
			List<Map> cacheLinkList = (List) dao.getJdbcTemplate("").queryForList(
					"select * from SYS_CACHELINK where ENABLE='Y' and SCENEID=? and PID=?", scene.get("SCENEID"),
					scene.get("PID"));
			// One write-pool connection serves every row of this scene and is handed back in the
			// finally block, even when a row fails.
			Object jedis = writeCache.getRealCache(writeCache.getWritejedisPool());
			try {
				for (Map row : dao.findWithQueryMap(new DynaBean(appBean.getStr("MAINTABLE")))) {
					initSceneData(writeCache, readCache, scene, row, keys, appBean, cacheLinkList, dao, jedis);
				}
			} finally {
				writeCache.shutdown(writeCache.getWritejedisPool(), jedis);
			}
		}
	}

	/**
	 * 把一行数据写入场景缓存:库中的行加上本次的值,关联应用的数据随行写入
	 */
	public static void initSceneData(Cache writeCache, Cache readCache, Map scene, Map values, String[] keys,
			DynaBean appBean, List<Map> cacheLinkList, BaseDao dao, Object jedis) throws Exception {
		Map row = new HashMap();
		if (values.get("ID") != null) {
			// The stored row is read first so that the values passed in, merged next, override the
			// database columns.
			Map dbRow = dao.findOneWithQueryMap(appBean.getStr("MAINTABLE"), values.get("ID").toString());
			if (dbRow != null) {
				row.putAll(dbRow);
			}
		}
		for (Object key : values.keySet()) {
			// TABLE_CODE, WHERE and SQL are request controls, not data, and are kept out of the
			// cached row.
			if (!"TABLE_CODE".equals(key) && !"WHERE".equals(key) && !"SQL".equals(key)) {
				row.put(key, values.get(key));
			}
		}
		String key = getSceneKey(String.valueOf(scene.get("SCENEID")), keys, row);
		if (key == null) {
			return;
		}
		for (Map link : cacheLinkList) {
			List<DynaBean> items = dao.findWithQueryNoCache(new DynaBean("SYS_APP", " and APPID='"
					+ String.valueOf(link.get("ITEMAPP")).replace("'", "''") + "'"));
			if (items.size() > 0) {
				String filter = String.valueOf(link.get("LINKFILTER") == null ? "" : link.get("LINKFILTER"));
				for (Object field : row.keySet()) {
					// Each :{FIELD} placeholder takes the row's value with quotes doubled, so
					// LINKFILTER " and MID=':{ID}'" with ID 7 becomes " and MID='7'".
					filter = filter.replace(":{" + field + "}", String.valueOf(row.get(field)).replace("'", "''"));
				}
				// The linked rows are stored in the row under the item application's ID, so they
				// end up inside the same JSON value.
				row.put(link.get("ITEMAPP"), dao.findWithQueryMap(new DynaBean(items.get(0).getStr("MAINTABLE"), filter)));
			}
		}
		// WriteMapNullValue keeps null columns in the stored JSON.
		writeCache.setStr(jedis, key, JSON.toJSONString(row, SerializerFeature.WriteMapNullValue));
	}
}
