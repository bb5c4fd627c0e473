/*
 * Static helpers that do the shared work of API actions against an app's main table. They build
 * SQL conditions from request parameters, bind named placeholders in stored SQL and turn the DATA
 * array into insert and update beans. They also check keys, users, phone numbers, SMS codes and
 * upload types, and save uploaded files. Checks report failure by writing CODE and MSG into the
 * caller's result bean and returning false; MSG is the SYSBACKCODE dictionary text for the code
 * plus a detail. A service can therefore stop at the first failing check. Most queries run through
 * the JdbcTemplate for key "", the default data source.
 */
package cn.torlezo.util;

import cn.torlezo.dao.BaseDao;
import cn.torlezo.model.Cache;
import cn.torlezo.model.DynaBean;
import cn.torlezo.service.BaseService;
import cn.torlezo.service.Util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * API接口的通用实现:查询条件、数据校验、增改数据、用户、短信、上传、变更列表
 */
public class ApiUtil {
	/**
	 * Accepted FILETYPE values. contains is exact and case-sensitive, so "pdf" does not match PDF.
	 */
	private static final List<String> FILETYPES = Arrays.asList("DOC", "XLSX", "PDF", "AUDIO", "ICO", "TXT",
			"VIDEO", "PIC", "THUMBNAIL", "CODE", "OTHER", "LOG");

	/**
	 * Wraps a value as an SQL string literal and doubles embedded single quotes: O'Neil becomes
	 * 'O''Neil'. A null becomes 'null' through String.valueOf.
	 */
	private static String quote(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Always returns false, so checks can end with "return fail(...)" or "ok || fail(...)".
	 */
	private static boolean fail(DynaBean result, BaseDao dao, String code, String detail) {
		result.setStr("CODE", code);
		result.setStr("MSG", getBackName(dao, code) + detail);
		return false;
	}

	/**
	 * 返回码的说明(字典SYSBACKCODE)
	 */
	public static String getBackName(BaseDao dao, String code) {
		// An unknown code yields "", and the message then holds only the detail.
		List<Map<String, Object>> rows = dao.getJdbcTemplate("").queryForList(
				"select DICNAME from SYS_DICDETAIL where DICID='SYSBACKCODE' and DICVALUE=?", code);
		return rows.isEmpty() ? "" : String.valueOf(rows.get(0).get("DICNAME"));
	}

	/**
	 * 查询条件:接口中PARAMWHERE参数的值、WHERE参数及应用的APPFILTER
	 */
	public static String queryMethod(BaseDao dao, DynaBean paramBean, DynaBean productBean, DynaBean appBean,
			List<DynaBean> paramList) {
		// Each interface parameter of type PARAMWHERE with a non-empty request value adds an
		// equality test. For example, PARAMNAME STATUS with request STATUS=1 adds " and
		// STATUS='1'". The WHERE parameter is added raw in parentheses, and APPFILTER is appended
		// unchanged after a space. Every fragment built here begins with " and".
		StringBuilder where = new StringBuilder();
		for (DynaBean param : paramList) {
			String name = param.getStr("PARAMNAME", "");
			if ("PARAMWHERE".equals(param.getStr("PARAMTYPE")) && paramBean.getStr(name, "").length() != 0) {
				where.append(" and ").append(name).append("=").append(quote(paramBean.getStr(name)));
			}
		}
		if (paramBean.getStr("WHERE", "").trim().length() != 0) {
			where.append(" and (").append(paramBean.getStr("WHERE")).append(")");
		}
		return where.append(" ").append(appBean.getStr("APPFILTER", "")).toString();
	}

	/**
	 * 存储的SQL(SYS_SQLEXECUTE)放在SQL中,其 :{参数} 连同包围它的单引号换成?,参数值按出现顺序放入P_ARGS
	 */
	public static void setSqlParams(DynaBean sqlBean, Map values) {
		List<Object> args = new ArrayList<Object>();
		// Group 1 captures an optional quote and the back-reference \1 requires the same quote
		// after :{name}, so ':{ID}' and :{ID} both become ?. For example, "where ID=':{ID}' and
		// N=:{N}" becomes "where ID=? and N=?" with P_ARGS [values.get("ID"), values.get("N")]. A
		// name missing from values binds null.
		Matcher matcher = Pattern.compile("('?):\\{([^}]*)\\}\\1").matcher(sqlBean.getStr("SQL"));
		StringBuffer bound = new StringBuffer();
		while (matcher.find()) {
			args.add(values.get(matcher.group(2)));
			matcher.appendReplacement(bound, "?");
		}
		matcher.appendTail(bound);
		sqlBean.setStr("SQL", bound.toString());
		sqlBean.set("P_ARGS", args.toArray());
	}

	/**
	 * 按LISTDETAIL=[{AID,PAGESIZE,PAGENUM,ORDER}]查询一行数据的子表列表,放入该行的AID键下
	 */
	public static void detailList(BaseService baseService, DynaBean productBean, DynaBean appBean,
			DynaBean paramBean, Map resultMap) throws Exception {
		// Nothing happens for a missing row, a row without ID, or an empty LISTDETAIL.
		if (resultMap == null || resultMap.get("ID") == null || paramBean.getStr("LISTDETAIL", "").length() == 0) {
			return;
		}
		String key = paramBean.getStr("KEY", "");
		// For example, [{"AID":"ITEMS","PAGESIZE":5}] loads page 1 of up to 5 ITEMS rows linked to
		// this row's ID and stores them in resultMap under "ITEMS".
		JSONArray items = JSON.parseArray(paramBean.getStr("LISTDETAIL"));
		for (int i = 0; i < items.size(); i++) {
			JSONObject item = items.getJSONObject(i);
			String aid = item.getString("AID");
			DynaBean itemApp = baseService.findSysAppByCode(key, aid);
			// An item whose app is unknown under KEY, or not linked to the parent app, is skipped
			// without error.
			if (itemApp == null || baseService.getLinkItemBeanBy(appBean, aid) == null) {
				continue;
			}
			DynaBean query = new DynaBean(itemApp.getStr("MAINTABLE"),
					baseService.getSqlWhereBy(key, appBean, resultMap.get("ID").toString(), aid),
					item.containsKey("ORDER") ? item.getString("ORDER") : itemApp.getStr("SORTBY", ""));
			// P_COUNT holds the page number, default 1. P_SIZE comes from the item's PAGESIZE,
			// else the child app's PAGESIZE, else 10.
			query.set("P_COUNT", item.containsKey("PAGENUM") ? item.getLongValue("PAGENUM") : 1);
			query.set("P_SIZE", item.containsKey("PAGESIZE") ? item.getLongValue("PAGESIZE")
					: itemApp.getLong("PAGESIZE", 10));
			resultMap.put(aid, baseService.getBaseDao().findWithQueryMap(key, query));
		}
	}

	/**
	 * 场景缓存:应用的场景字段都有值时,从缓存读取该行
	 */
	public static Map checkInfoScene(BaseService baseService, Cache cache, DynaBean appBean, DynaBean paramBean)
			throws Exception {
		// No cache, or an unusable one, returns null, so the caller reads from the database.
		if (cache == null || !cache.getEnUsed()) {
			return null;
		}
		List<Map<String, Object>> scenes = baseService.getBaseDao().getJdbcTemplate("").queryForList(
				"select * from SYS_CACHE where ENABLE='Y' and APPID=? order by SORT", appBean.getStr("APPID"));
		for (Map<String, Object> scene : scenes) {
			// Scenes are tried in SORT order. A null key skips the scene, and the first scene
			// whose key is found in the cache supplies the row as a parsed map.
			String key = CacheUtil.getSceneKey(String.valueOf(scene.get("SCENEID")),
					String.valueOf(scene.get("SQLFIELDS")).split(","), paramBean.getValues());
			String value = key == null ? null : cache.getStr(key);
			if (value != null) {
				return JSON.parseObject(value);
			}
		}
		return null;
	}

	/**
	 * DATA须为数据行(JSON对象)的列表
	 */
	public static boolean checkData(JSONArray paramJson, DynaBean paramBean, DynaBean result, BaseDao dao) {
		// Missing or empty DATA fails with 40003.
		if (paramJson == null || paramJson.isEmpty()) {
			return fail(result, dao, "40003", ",DATA为空");
		}
		for (Object row : paramJson) {
			// Every element must be an object. DATA such as [1,2] or ["a"] fails with the whole
			// array quoted in MSG.
			if (!(row instanceof JSONObject)) {
				return fail(result, dao, "40003", ",DATA须为[{字段:值}...],提供的是" + paramJson.toJSONString());
			}
		}
		return true;
	}

	private static List<String> fieldCodes(BaseDao dao, String table) {
		List<String> codes = new ArrayList<String>();
		// Column codes come from the table definition's ALL_FIELDS. Only these are copied into
		// beans, so keys in DATA that are not columns are dropped.
		for (DynaBean field : (List<DynaBean>) dao.getTableDef(table).get("ALL_FIELDS")) {
			codes.add(field.getStr("FIELD_CODE"));
		}
		return codes;
	}

	/**
	 * DATA的每一行(加上请求参数中的表字段)生成一个插入对象,含ID和PID
	 */
	public static List<DynaBean> createMethod(HttpServletRequest request, BaseDao dao, DynaBean paramBean,
			JSONArray paramJson, DynaBean productBean, DynaBean appBean) {
		List<DynaBean> beans = new ArrayList<DynaBean>();
		String table = appBean.getStr("MAINTABLE");
		List<String> codes = fieldCodes(dao, table);
		for (int i = 0; i < paramJson.size(); i++) {
			JSONObject row = paramJson.getJSONObject(i);
			DynaBean bean = new DynaBean(table);
			for (String code : codes) {
				// For each column the DATA row's value comes first, then the request parameter. ID
				// is never taken from the request, which would give every row the same ID.
				if (row.containsKey(code)) {
					bean.set(code, row.get(code));
				} else if (paramBean.get(code) != null && !code.equals("ID")) {
					bean.set(code, paramBean.get(code));
				}
			}
			// A missing or empty ID gets a fresh UUID.
			if (bean.getStr("ID", "").length() == 0) {
				bean.setStr("ID", SyConstant.getUUID());
			}
			// A PID already set from the row or the parameters is kept; otherwise the request's
			// PID is used, which the controller sets from the path.
			bean.set("PID", bean.getStr("PID", paramBean.getStr("PID")));
			// App field defaults are applied last, after ID and PID are set.
			BeanUtils.setDefaultValueByAppFieldSetting(appBean, bean, true);
			beans.add(bean);
		}
		return beans;
	}

	/**
	 * 主键(应用字段KEYSEQ为Y)在表中不能重复
	 */
	public static boolean checkKey(String dbkey, BaseDao dao, DynaBean appBean, List<DynaBean> beanList,
			DynaBean result) {
		List<String> keys = new ArrayList<String>();
		// Key fields are the entries of P_APPFIELDS with KEYSEQ Y. With none, every bean passes.
		for (Map field : (List<Map>) appBean.get("P_APPFIELDS", new ArrayList())) {
			if ("Y".equals(field.get("KEYSEQ"))) {
				keys.add(String.valueOf(field.get("FIELDCODE")));
			}
		}
		if (keys.isEmpty()) {
			return true;
		}
		for (DynaBean bean : beanList) {
			// One count query runs per bean over all key columns together. For example, keys
			// [CODE, ORG] test CODE=? and ORG=? with that bean's values, and the first bean that
			// matches a stored row fails with 40004. A missing key value binds null, and "= null"
			// matches no row in SQL.
			StringBuilder sql = new StringBuilder("select count(*) from " + appBean.getStr("MAINTABLE") + " where 1=1");
			List<Object> values = new ArrayList<Object>();
			for (String key : keys) {
				sql.append(" and ").append(key).append("=?");
				values.add(bean.get(key));
			}
			if (dao.getJdbcTemplate(dbkey).queryForObject(sql.toString(), Long.class, values.toArray()) > 0) {
				return fail(result, dao, "40004", ",主键" + keys + "已存在:" + bean.toJsonString());
			}
		}
		return true;
	}

	/**
	 * 新增后返回的数据:每行的值
	 */
	public static List<Map> createBackParam(BaseDao dao, List<DynaBean> beanList, List<DynaBean> paramList) {
		List<Map> back = new ArrayList<Map>();
		for (DynaBean bean : beanList) {
			// Copies the map so that removing TABLE_CODE leaves the bean itself unchanged.
			Map map = new HashMap(bean.getValues());
			map.remove("TABLE_CODE");
			back.add(map);
		}
		return back;
	}

	/**
	 * DATA的每一行生成一个更新对象,条件为该行的ID或WHERE
	 */
	public static List<DynaBean> updateMethod(BaseDao dao, DynaBean paramBean, JSONArray paramJson,
			DynaBean productBean, DynaBean appBean) {
		List<DynaBean> beans = new ArrayList<DynaBean>();
		String table = appBean.getStr("MAINTABLE");
		List<String> codes = fieldCodes(dao, table);
		for (int i = 0; i < paramJson.size(); i++) {
			JSONObject row = paramJson.getJSONObject(i);
			DynaBean bean = new DynaBean(table);
			for (String code : codes) {
				if (row.containsKey(code)) {
					bean.set(code, row.get(code));
				}
			}
			// The row's ID comes first, then its WHERE, which is inserted raw. A row with neither
			// gets " and 1!=1", which matches no row, so it updates nothing.
			if (row.getString("ID") != null) {
				bean.set("WHERE", " and ID=" + quote(row.getString("ID")));
			} else if (row.getString("WHERE") != null) {
				bean.set("WHERE", " and (" + row.getString("WHERE") + ")");
			} else {
				bean.set("WHERE", " and 1!=1");
			}
			beans.add(bean);
		}
		return beans;
	}

	public static List<Map> modifyList(BaseService baseService, DynaBean paramBean, String sqlWhere, String aids)
			throws Exception {
		return changeList(baseService, sqlWhere, aids, "UPDATE");
	}

	public static List<Map> removeList(BaseService baseService, DynaBean paramBean, String sqlWhere, String aids)
			throws Exception {
		return changeList(baseService, sqlWhere, aids, "REMOVE");
	}

	public static List<Map> createList(BaseService baseService, DynaBean paramBean, String sqlWhere, String aids)
			throws Exception {
		return changeList(baseService, sqlWhere, aids, "CREATE");
	}

	private static List<Map> changeList(BaseService baseService, String sqlWhere, String aids, String action)
			throws Exception {
		// The starting condition is narrowed to one ACTION. A non-empty comma list of APPIDs adds
		// an IN list: "A, B" gives " and APPID in ('A','B')" once the trailing comma is cut. Rows
		// come ordered by LOGTIME.
		StringBuilder where = new StringBuilder(sqlWhere).append(" and ACTION='").append(action).append("'");
		if (aids.length() != 0) {
			where.append(" and APPID in (");
			for (String aid : aids.split(",")) {
				where.append(quote(aid.trim())).append(",");
			}
			where.setLength(where.length() - 1);
			where.append(")");
		}
		return baseService.getBaseDao().findWithQueryMap(new DynaBean("SYS_LOG", where.toString(), "LOGTIME"));
	}

	private static List<Map<String, Object>> findUser(BaseDao dao, DynaBean appBean, DynaBean paramBean) {
		// Looks up users by USERCODE in the app's main table. Both checkUser and checkUserPassword
		// use it.
		return dao.getJdbcTemplate("").queryForList(
				"select * from " + appBean.getStr("MAINTABLE") + " where USERCODE=?", paramBean.getStr("USERCODE"));
	}

	/**
	 * 用户校验:注册时用户不能存在(mustExist=false),重置密码时必须存在
	 */
	public static boolean checkUser(BaseDao dao, DynaBean paramBean, DynaBean productBean, DynaBean appBean,
			List<DynaBean> paramList, DynaBean result, boolean mustExist) {
		// USERCODE and PASSWORD are both required, even though only existence is checked here.
		if (paramBean.getStr("USERCODE", "").length() == 0 || paramBean.getStr("PASSWORD", "").length() == 0) {
			return fail(result, dao, "40003", ",USERCODE和PASSWORD不能为空");
		}
		// An existing user fails when mustExist is false (40006). A missing user fails when
		// mustExist is true (40007).
		boolean exists = !findUser(dao, appBean, paramBean).isEmpty();
		if (exists && !mustExist) {
			return fail(result, dao, "40006", ":" + paramBean.getStr("USERCODE"));
		}
		if (!exists && mustExist) {
			return fail(result, dao, "40007", ":" + paramBean.getStr("USERCODE"));
		}
		return true;
	}

	public static void register(BaseDao dao, DynaBean paramBean, DynaBean productBean, DynaBean appBean,
			List<DynaBean> paramList, DynaBean result) throws Exception {
		// A single empty DATA row makes createMethod build one bean from the request parameters
		// alone, with ID, PID and defaults. Passing null as the request works because createMethod
		// does not read it.
		DynaBean user = createMethod(null, dao, paramBean, JSON.parseArray("[{}]"), productBean, appBean).get(0);
		// Replaces the plain password copied from the parameters with Util.passwordString's form
		// before the insert. Only ID and USERCODE are returned in DATA.
		user.set("PASSWORD", Util.passwordString(paramBean.getStr("PASSWORD")));
		dao.insertOne(user, dao.getTableDef(appBean.getStr("MAINTABLE")));
		Map data = new HashMap();
		data.put("ID", user.getStr("ID"));
		data.put("USERCODE", user.getStr("USERCODE"));
		result.set("DATA", data);
	}

	public static void resetPsw(BaseDao dao, DynaBean paramBean, DynaBean productBean, DynaBean appBean,
			List<DynaBean> paramList, DynaBean result) {
		// Updates every row with that USERCODE and reports no row count.
		dao.getJdbcTemplate("").update("update " + appBean.getStr("MAINTABLE") + " set PASSWORD=? where USERCODE=?",
				Util.passwordString(paramBean.getStr("PASSWORD")), paramBean.getStr("USERCODE"));
	}

	/**
	 * 用户名与密码校验,通过时把用户放入返回的DATA
	 */
	public static boolean checkUserPassword(BaseDao dao, DynaBean paramBean, DynaBean productBean, DynaBean appBean,
			List<DynaBean> paramList, DynaBean result) {
		List<Map<String, Object>> users = findUser(dao, appBean, paramBean);
		if (users.isEmpty()) {
			return fail(result, dao, "40007", ":" + paramBean.getStr("USERCODE"));
		}
		Map<String, Object> user = users.get(0);
		// Compares Util.passwordString of the submitted password with the stored value. The
		// PASSWORD column is removed before the row becomes DATA.
		if (!Util.passwordString(paramBean.getStr("PASSWORD")).equals(user.get("PASSWORD"))) {
			return fail(result, dao, "40008", "");
		}
		user.remove("PASSWORD");
		result.set("DATA", user);
		return true;
	}

	/**
	 * 登录:生成令牌并记入SYS_SESSION
	 */
	public static String login(BaseDao dao, DynaBean paramBean) {
		// Uses two separate UUIDs: one is the session row's ID, the other is returned as the
		// token. USERID stores the USERCODE parameter.
		String token = SyConstant.getUUID();
		dao.getJdbcTemplate("").update(
				"insert into SYS_SESSION(ID, TOKEN, USERID, PID, LOGINTIME) values (?, ?, ?, ?, ?)",
				SyConstant.getUUID(), token, paramBean.getStr("USERCODE"), paramBean.getStr("PID"),
				DateUtils.getTimestamp());
		return token;
	}

	/**
	 * 退出:删除会话及缓存的用户
	 */
	public static void logout(BaseDao dao, String token) {
		dao.getJdbcTemplate("").update("delete from SYS_SESSION where TOKEN=?", token);
		// The cache entry keyed by the token is deleted only when a usable write cache exists.
		if (dao.getWriteCache() != null && dao.getWriteCache().getEnUsed()) {
			dao.getWriteCache().delete(token);
		}
	}

	/**
	 * 手机号码须为11位数字
	 */
	public static boolean checkTel(BaseDao dao, DynaBean paramBean, DynaBean productBean, DynaBean appBean,
			List<DynaBean> paramList, DynaBean result) {
		// matches needs the whole string: a 1 followed by ten digits. "12345678901" passes;
		// "2345678901" and "+112345678901" fail.
		if (!paramBean.getStr("MOBILEPHONE", "").matches("1\\d{10}")) {
			return fail(result, dao, "40009", ":" + paramBean.getStr("MOBILEPHONE", ""));
		}
		return true;
	}

	/**
	 * 验证码须是一分钟内发给该号码的
	 */
	public static boolean checkTelsms(BaseDao dao, DynaBean paramBean, DynaBean productBean, DynaBean appBean,
			List<DynaBean> paramList, DynaBean result) {
		// Counts rows for this number and code whose CREATETIME is no older than
		// DateUtils.getTimestamp() minus 60000.
		long count = dao.getJdbcTemplate("").queryForObject("select count(*) from " + appBean.getStr("MAINTABLE")
				+ " where MOBILEPHONE=? and SMSCODE=? and CREATETIME>=?", Long.class,
				paramBean.getStr("MOBILEPHONE"), paramBean.getStr("SMSCODE"), DateUtils.getTimestamp() - 60000);
		// fail runs only when no row was found, and it then returns false.
		return count > 0 || fail(result, dao, "40010", "");
	}

	/**
	 * 上传校验:FILETYPE若提供须在文件类型列表中
	 */
	public static boolean checkUpload(BaseService baseService, DynaBean paramBean, DynaBean result) {
		String type = paramBean.getStr("FILETYPE", "");
		// An empty FILETYPE passes this check, and saveFiles then records the rows as OTHER.
		return type.length() == 0 || FILETYPES.contains(type)
				|| fail(result, baseService.getBaseDao(), "9001008", ",参考文件类型:" + FILETYPES);
	}

	public static boolean upload(HttpServletRequest request, DynaBean paramBean, DynaBean productBean,
			DynaBean appBean, DynaBean result, BaseService baseService) throws Exception {
		return saveFiles(request, paramBean, appBean, result, baseService, "upload");
	}

	/**
	 * 按FILETYPE保存上传文件
	 */
	public static boolean uploadFile(HttpServletRequest request, DynaBean paramBean, DynaBean productBean,
			DynaBean appBean, DynaBean result, BaseService baseService) throws Exception {
		// Unlike checkUpload, a FILETYPE is required, because it also names the subfolder: PIC
		// files go under upload/PIC.
		if (!FILETYPES.contains(paramBean.getStr("FILETYPE", ""))) {
			return fail(result, baseService.getBaseDao(), "9001008", "");
		}
		return saveFiles(request, paramBean, appBean, result, baseService,
				"upload" + File.separator + paramBean.getStr("FILETYPE"));
	}

	/**
	 * 把请求中的文件存到web应用的folder下,每个文件在应用表中记一行
	 */
	private static boolean saveFiles(HttpServletRequest request, DynaBean paramBean, DynaBean appBean,
			DynaBean result, BaseService baseService, String folder) throws Exception {
		List<MultipartFile> files = new ArrayList<MultipartFile>();
		// Only a multipart request yields files. Files from all form fields are collected into one
		// list.
		if (request instanceof MultipartHttpServletRequest) {
			for (List<MultipartFile> list : ((MultipartHttpServletRequest) request).getMultiFileMap().values()) {
				files.addAll(list);
			}
		}
		if (files.isEmpty()) {
			return fail(result, baseService.getBaseDao(), "40011", "");
		}
		// The folder sits under the web app's real root path. mkdirs' result is ignored, so an
		// existing folder is fine.
		File dir = new File(request.getSession().getServletContext().getRealPath("/"), folder);
		dir.mkdirs();
		List<DynaBean> rows = new ArrayList<DynaBean>();
		List<Map> datas = new ArrayList<Map>();
		StringBuilder ids = new StringBuilder();
		for (MultipartFile file : files) {
			String name = file.getOriginalFilename();
			String id = SyConstant.getUUID();
			// The stored name is the new ID plus the text from the original name's last dot:
			// "photo.jpg" becomes id + ".jpg", and a name without a dot gets no extension.
			String saved = id + (name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.')));
			file.transferTo(new File(dir, saved));
			DynaBean row = new DynaBean(appBean.getStr("MAINTABLE"));
			row.set("ID", id).set("PID", paramBean.getStr("PID")).set("FILENAME", name)
					.set("FILETYPE", paramBean.getStr("FILETYPE", "OTHER")).set("FILESIZE", file.getSize())
					.set("FILEPATH", (folder + "/" + saved).replace(File.separatorChar, '/'))
					.set("CREATETIME", DateUtils.getTimestamp());
			rows.add(row);
			Map data = new HashMap(row.getValues());
			data.remove("TABLE_CODE");
			datas.add(data);
			ids.append(ids.length() == 0 ? "" : ",").append(id);
		}
		// Rows are inserted in one batch, and only after every file has been written.
		baseService.getBaseDao().insertBatList(rows);
		result.setStr("CODE", "0");
		// DATA holds the first file's row, DATAS holds all rows, and RESIDS holds the comma-joined
		// IDs.
		result.set("DATA", datas.get(0));
		result.set("RESIDS", ids.toString());
		result.set("DATAS", datas);
		return true;
	}
}
