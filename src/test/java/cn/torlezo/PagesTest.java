/*
 * Integration tests that drive the page actions under /app and the system APIs under /api through
 * the inherited MockMvc, then check both the JSON answers and the rows left in the database
 * through baseDao's JdbcTemplate. Rows made by `create` and codes from random UUID prefixes keep
 * each test's filters and counts limited to its own data. The `app` and `execute` helpers send
 * name/value pairs as request parameters, and `count` reads a single number back for assertions.
 * The listView test changes the shared SYS_APP page size and restores it in a finally block, so
 * later tests see the default again.
 */
package cn.torlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.torlezo.dynamicdatasource.InitDS;
import cn.torlezo.model.DynaBean;
import cn.torlezo.util.SyConstant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * 应用页面动作与系统服务
 */
public class PagesTest extends ServerTestBase {

	/**
	 * Sends GET /app/{method} with the alternating name/value pairs as parameters and parses the
	 * body as a JSON object.
	 */
	private JSONObject app(String method, String... params) throws Exception {
		return call(MockMvcRequestBuilders.get("/app/" + method), params);
	}

	/**
	 * Creates one TESTMAIN row through the CREATE API, with the given CODE and NAME "n", and
	 * returns the ID from the first element of DATA.
	 */
	private String create(String code) throws Exception {
		return api("TESTMAIN", "CREATE", "DATA", "[{\"CODE\":\"" + code + "\",\"NAME\":\"n\"}]").getJSONArray("DATA")
				.getJSONObject(0).getString("ID");
	}

	/**
	 * Runs a scalar query, normally a count(*), with positional arguments and returns the result
	 * as a long.
	 */
	private long count(String sql, Object... args) {
		return baseDao.getJdbcTemplate("").queryForObject(sql, Long.class, args);
	}

	@Test
	public void listViewPagesAndFilters() throws Exception {
		// A random 10-character prefix means the CODE filter below matches only the three rows
		// made here.
		String prefix = SyConstant.getUUID().substring(0, 10);
		for (int i = 1; i <= 3; i++) {
			create(prefix + i);
		}
		// Page size 2 with three matches gives two pages; the cache is cleared so the new size is
		// read, and the finally block restores 10 and clears it again.
		baseDao.getJdbcTemplate("").update("update SYS_APP set PAGESIZE=2 where APPID='TESTMAIN'");
		JSONObject page;
		try {
			baseService().clearCache();
			// P_COUNT 2 asks for the second page: three rows at two per page leave only the third
			// row there.
			page = app("listView", "P_APPID", "TESTMAIN", "P_MENUID", "TESTMENU", "P_COUNT", "2",
					"P_LISTFILTER", "{\"CODE\":\"" + prefix + "\"}");
		} finally {
			baseDao.getJdbcTemplate("").update("update SYS_APP set PAGESIZE=10 where APPID='TESTMAIN'");
			baseService().clearCache();
		}
		assertEquals(3, page.getIntValue("P_A_COUNT"));
		assertEquals(2, page.getIntValue("P_SIZE"));
		assertEquals(prefix + "3", page.getJSONArray("P_LISTVALUE").getJSONObject(0).getString("CODE"));
		assertEquals(1, page.getJSONArray("P_LISTVALUE").size());
		// 没有菜单或菜单、应用不存在时
		assertEquals(3, app("listView", "P_APPID", "TESTMAIN", "P_LISTFILTER", "{\"CODE\":\"" + prefix + "\"}")
				.getIntValue("P_A_COUNT"));
		// A menu id holding a quote still lists the rows, while an app id holding a quote yields
		// an empty object.
		assertEquals(3, app("listView", "P_APPID", "TESTMAIN", "P_MENUID", "TEST'MENU", "P_LISTFILTER",
				"{\"CODE\":\"" + prefix + "\"}").getIntValue("P_A_COUNT"));
		assertTrue(app("listView", "P_APPID", "TESTMAIN'").isEmpty());
	}

	@Test
	public void findFieldsFromAppidAnswersBeans() throws Exception {
		assertEquals("ID", baseService().findFieldsFromAppid("", "TESTMAIN").get(0).getStr("FIELDCODE"));
		assertEquals("ID", baseService().findFieldsFromAppid("TESTMAIN").get(0).getStr("FIELDCODE"));
	}

	/**
	 * Looks up the service bean by name on each call.
	 */
	private cn.torlezo.service.BaseService baseService() {
		return (cn.torlezo.service.BaseService) context.getBean("baseService");
	}

	@Test
	public void cardSaveInsertsThenUpdates() throws Exception {
		String code = SyConstant.getUUID().substring(0, 10);
		// Saving without an ID inserts a row; with a menu given, PID becomes SYSTEM and the empty
		// NAME is filled with '未命名'.
		JSONObject card = app("cardSave", "P_APPID", "TESTMAIN", "P_MENUID", "TESTMENU", "P_JSON",
				"{\"TESTMAIN\":{\"CODE\":\"" + code + "\"}}").getJSONObject("P_CARDVALUE");
		String id = card.getString("ID");
		assertEquals(1, count("select count(*) from T_MAIN where ID=? and PID='SYSTEM' and NAME='未命名'", id));
		// Passing the ID updates that row: NAME changes while the CODE set by the first save is
		// kept.
		app("cardSave", "P_APPID", "TESTMAIN", "P_JSON",
				"{\"TESTMAIN\":{\"ID\":\"" + id + "\",\"NAME\":\"saved\"}}");
		assertEquals(1, count("select count(*) from T_MAIN where ID=? and CODE=? and NAME='saved'", id, code));
		// 没有菜单时不取默认PID
		app("cardSave", "P_APPID", "TESTMAIN", "P_JSON", "{\"TESTMAIN\":{\"CODE\":\"" + code + "n\"}}");
		assertEquals(1, count("select count(*) from T_MAIN where CODE=?", code + "n"));
	}

	@Test
	public void cardAddAndViewOneTakeMainAppDefaults() throws Exception {
		String mainId = create(SyConstant.getUUID().substring(0, 10));
		// MAINAPP and MAINAPPID link the TESTITEM card to the TESTMAIN row just created, so both
		// actions fill MAINID with that row's ID.
		String[] main = { "P_APPID", "TESTITEM", "MAINAPP", "TESTMAIN", "MAINAPPID", mainId };
		assertEquals(mainId, app("cardAdd", main).getJSONObject("P_CARDVALUE").getString("MAINID"));
		JSONObject view = app("viewOne", main);
		assertEquals(mainId, view.getJSONObject("P_CARDVALUE").getString("MAINID"));
		assertEquals("T_ITEM", view.getJSONObject("P_APP").getString("MAINTABLE"));
		assertEquals("n", app("viewOne", "P_APPID", "TESTMAIN", "ID", mainId).getJSONObject("P_CARDVALUE").getString("NAME"));
	}

	@Test
	public void listDeleteRemovesTheIds() throws Exception {
		String a = create(SyConstant.getUUID().substring(0, 10));
		String b = create(SyConstant.getUUID().substring(0, 10));
		// P_IDS carries a quoted id list; only a is listed, so b must survive.
		app("listDelete", "P_APPID", "TESTMAIN", "P_JSON", "{\"TESTMAIN\":{\"P_IDS\":\"'" + a + "'\"}}");
		assertEquals(0, count("select count(*) from T_MAIN where ID=?", a));
		assertEquals(1, count("select count(*) from T_MAIN where ID=?", b));
	}

	@Test
	public void showMenusWithChildrenAndRoleFiltering() throws Exception {
		// Without a token both top-level menus come back, and SYSMGR, the first, carries two
		// children.
		JSONArray menus = app("showMenus", "P_APPID", "SYSMENU", "P_PID", "SYSTEM").getJSONArray("P_MENUS");
		JSONObject sys = menus.getJSONObject(0);
		assertEquals("SYSMGR", sys.getString("MENUID"));
		assertEquals(2, sys.getJSONArray("P_CHILDMENUS").size());
		assertEquals(2, menus.size());
		assertTrue(app("showMenus", "P_APPID", "SYSMENU", "P_PID", "SYSTEM", "P_MENUID", "SYS'MGR").getJSONArray("P_MENUS").isEmpty());

		String user = "m" + SyConstant.getUUID().substring(0, 10);
		api("SYSUSER", "REGISTER", "USERCODE", user, "PASSWORD", "pw");
		String token = api("SYSUSER", "LOGIN", "USERCODE", user, "PASSWORD", "pw").getString("TOKEN");
		String role = "R" + user;
		// The role id is derived from the random user code so its grants belong to this test
		// alone.
		baseDao.getJdbcTemplate("").update("insert into SYS_ROLEUSER(ID, PID, ROLEID, USERID) values (?, 'SYSTEM', ?, ?)",
				SyConstant.getUUID(), role, user);
		// Granting SYSMGR and only one of its children should leave exactly that parent and that
		// child visible to the user.
		for (String menu : new String[] { "SYSMGR", "SYSUSERMENU" }) {
			baseDao.getJdbcTemplate("").update("insert into SYS_ROLEAUTH(ID, PID, ROLEID, CONTENT, SOURCEAID, AUTHTYPE)"
					+ " values (?, 'SYSTEM', ?, ?, 'SYSMENU', 'MENU')", SyConstant.getUUID(), role, menu);
		}
		menus = app("showMenus", "P_APPID", "SYSMENU", "P_PID", "SYSTEM", "TOKEN", token).getJSONArray("P_MENUS");
		assertEquals(1, menus.size());
		JSONArray children = menus.getJSONObject(0).getJSONArray("P_CHILDMENUS");
		assertEquals(1, children.size());
		assertEquals("SYSUSERMENU", children.getJSONObject(0).getString("MENUID"));
	}

	/**
	 * Calls /app/execute on SYSMENU with the given action and pairs; the answer is returned only
	 * if it parses to a JSON array, otherwise null.
	 */
	private JSONArray execute(String action, String... params) throws Exception {
		MockHttpServletRequestBuilder request = MockMvcRequestBuilders.get("/app/execute").param("P_APPID", "SYSMENU")
				.param("P_ACTION", action);
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		Object answer = JSON.parse(mvc.perform(request).andReturn().getResponse().getContentAsString());
		return answer instanceof JSONArray ? (JSONArray) answer : null;
	}

	@Test
	public void menuItemAndAllMenus() throws Exception {
		// MANUID is sent as it stands; the answer's first row must be SYSMGR's entry.
		assertEquals("系统管理", execute("MENUITEM", "PID", "SYSTEM", "MANUID", "SYSMGR").getJSONObject(0).getString("MENUNAME"));
		// PARENT SYSMGR lists its two children, the first being SYSAPPMENU with an empty CHILD
		// array.
		JSONArray all = execute("ALLMENUS", "PID", "SYSTEM", "PARENT", "SYSMGR");
		assertEquals(2, all.size());
		assertEquals("SYSAPPMENU", all.getJSONObject(0).getString("MENUID"));
		assertEquals(0, all.getJSONObject(0).getJSONArray("CHILD").size());
	}

	@Test
	public void createFromLibThenCreateImpl() throws Exception {
		// The product id is "P_" plus this random upper-case pid, and the copied menu ids are
		// prefixed with the pid.
		String pid = "L" + SyConstant.getUUID().substring(0, 8).toUpperCase();
		baseDao.getJdbcTemplate("").update("insert into SYS_PRODUCT(ID, PID, PRODUCTNAME, PARENTPID) values (?, ?, 'lib', 'SYSTEM')",
				"P_" + pid, pid);
		// Copying from the library must create a root pid+SYSMGR with no parent and two children
		// under it.
		execute("CREATEFROMLIB", "MAINAPPID", "P_" + pid);
		assertEquals(1, count("select count(*) from SYS_MENU where PID=? and MENUID=? and PARENT is null", pid, pid + "SYSMGR"));
		assertEquals(2, count("select count(*) from SYS_MENU where PID=? and PARENT=?", pid, pid + "SYSMGR"));

		execute("CREATEIMPL", "MAINAPPID", "P_" + pid);
		// CREATEIMPL must create 45 interface rows for the product.
		assertEquals(5 * 9, count("select count(*) from SYS_INTERFACE where PID=?", pid));
		assertEquals(1, count("select count(*) from SYS_INTERFACE where PID=? and APPID='SYSUSER' and REQTYPE='INFO'"
				+ " and IMPLNAME='用户详情' and REMARK='一行数据'", pid));
		assertEquals(1, count("select count(*) from SYS_INTERFACEPARAM p join SYS_INTERFACE i on p.IMPLID=i.IMPLID"
				+ " where i.PID=? and i.APPID='SYSAPP' and i.REQTYPE='REMOVE' and p.PARAMNAME='DATA'", pid));
		long params = count("select count(*) from SYS_INTERFACEPARAM where PID=?", pid);
		// Running CREATEIMPL again must add no interfaces and no parameters, so the counts stay
		// equal.
		execute("CREATEIMPL", "MAINAPPID", "P_" + pid);
		assertEquals(5 * 9, count("select count(*) from SYS_INTERFACE where PID=?", pid));
		assertEquals(params, count("select count(*) from SYS_INTERFACEPARAM where PID=?", pid));
		// The generated SYSUSER EXPORT interface must answer an Excel workbook with a single
		// sheet, which HSSFWorkbook opens to check.
		MockHttpServletResponse export = mvc.perform(MockMvcRequestBuilders.post("/api/" + pid + "/SYSUSER/1.0/EXPORT")
				.param("WHERE", "1=1")).andReturn().getResponse();
		assertEquals("application/vnd.ms-excel", export.getContentType());
		assertEquals(1, new HSSFWorkbook(new ByteArrayInputStream(export.getContentAsByteArray())).getNumberOfSheets());
	}

	@Test
	public void modifyFieldsNameFillsNamesFromColumnComments() throws Exception {
		// After the call, SYSAPPTEST fields must have names, TITLE getting "标题", three named
		// fields in all.
		assertEquals("成功修改", api("SYSAPP", "MODIFYFIELDSNAME").getString("DATA"));
		assertEquals("标题", baseDao.getJdbcTemplate("").queryForObject(
				"select FIELDNAME from SYS_APPFIELDS where APPID='SYSAPPTEST' and FIELDCODE='TITLE'", String.class));
		assertEquals(3, count("select count(*) from SYS_APPFIELDS where APPID='SYSAPPTEST' and FIELDNAME is not null"));
	}

	@Test
	public void getFieldsCodeFromTableAnswersTheLogRowsItWrote() throws Exception {
		JSONArray data = api("SYSAPP", "GETFIELDSCODEFROMTABLE").getJSONArray("DATA");
		// The answer must include rows with APPID SYS while SYS_LOG holds none with that APPID
		// afterwards.
		assertTrue(data.toJSONString().contains("\"APPID\":\"SYS\""));
		assertEquals(0, count("select count(*) from SYS_LOG where APPID='SYS'"));
	}

	@Test
	public void changeDynamicDBAnswersTheStoredCount() throws Exception {
		JSONObject answer = api("SYSDATASOURCE", "CHANGEDYNAMICDB");
		assertEquals("0", answer.getString("CODE"));
		assertEquals(0, answer.getIntValue("DATA"));
	}

	@Test
	public void getInsertSqlLeavesBlobsEmpty() throws Exception {
		ArrayList<DynaBean> fields = new ArrayList<DynaBean>();
		fields.add(new DynaBean().set("FIELD_CODE", "A").set("FIELD_TYPE", "VARCHAR2"));
		fields.add(new DynaBean().set("FIELD_CODE", "B").set("FIELD_TYPE", "BLOB"));
		DynaBean tableDef = new DynaBean().set("TABLE_CODE", "T").set("ALL_FIELDS", fields);
		// A VARCHAR2 field becomes a placeholder and a BLOB field becomes empty_blob(); the first
		// argument is passed as null.
		assertEquals("insert into T(A,B) values (?,empty_blob())", InitDS.getInsertSql(null, tableDef));
	}
}
