/*
 * Exercises the generic data actions of the API on two test apps: TESTMAIN over table T_MAIN, and
 * TESTITEM linked to it. Each test creates rows with unique UUID-based codes, calls one action,
 * then checks the JSON answer or counts T_MAIN rows directly. Besides paging, detail lists,
 * create, update, remove and the keyed SQL runner, it checks the app definition and the change
 * log. It also checks that INFO by code is answered from the scene cache while INFO by id reads
 * the table.
 */
package cn.torlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.torlezo.util.SyConstant;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/**
 * API的数据动作:列表、详情、数量、增删改、SQL执行器、应用定义、变更列表
 */
public class ApiTest extends ServerTestBase {

	/**
	 * Builds the DATA array by concatenation, so code and name must not contain double quotes.
	 * Returns the generated ID of the created row.
	 */
	private String create(String code, String name, int amount) throws Exception {
		JSONObject answer = api("TESTMAIN", "CREATE", "DATA",
				"[{\"CODE\":\"" + code + "\",\"NAME\":\"" + name + "\",\"AMOUNT\":" + amount + "}]");
		assertEquals("0", answer.getString("CODE"));
		return answer.getJSONArray("DATA").getJSONObject(0).getString("ID");
	}

	private static String code() {
		// The first 12 UUID characters, used as a code no other test run shares.
		return SyConstant.getUUID().substring(0, 12);
	}

	private long count(String where) {
		// The where text is pasted into SQL, so callers quote their own values.
		return baseDao.getJdbcTemplate("").queryForObject("select count(*) from T_MAIN where " + where, Long.class);
	}

	@Test
	public void listinfoPagesByParamWhereAndOrder() throws Exception {
		String prefix = code();
		for (int i = 1; i <= 3; i++) {
			create(prefix + i, "n" + i, i);
		}
		// Three rows with AMOUNT 1 to 3, sorted descending, in pages of two: page 2 holds only
		// AMOUNT 1. So TOTALSIZE is 3, LISTSIZE is 1 and the row is prefix1. A plain CODE
		// parameter filters by equality.
		JSONObject answer = api("TESTMAIN", "LISTINFO", "WHERE", "CODE like '" + prefix + "%'", "ORDER", "AMOUNT desc",
				"PAGESIZE", "2", "PAGENUM", "2");
		assertEquals(3, answer.getIntValue("TOTALSIZE"));
		assertEquals(1, answer.getIntValue("LISTSIZE"));
		assertEquals(prefix + "1", answer.getJSONArray("DATA").getJSONObject(0).getString("CODE"));
		assertEquals(1, api("TESTMAIN", "LISTINFO", "CODE", prefix + "2").getIntValue("TOTALSIZE"));
	}

	@Test
	public void listdetailAndInfolistCarryTheLinkedRows() throws Exception {
		String code = code();
		String id = create(code, "main", 1);
		api("TESTITEM", "CREATE", "DATA", "[{\"MAINID\":\"" + id + "\",\"ITEMNAME\":\"item\",\"QTY\":3}]");
		// Asks for the first page of five linked TESTITEM rows for each main row, placed under the
		// key TESTITEM.
		String detail = "[{\"AID\":\"TESTITEM\",\"PAGESIZE\":5,\"PAGENUM\":1}]";
		JSONObject row = api("TESTMAIN", "LISTDETAIL", "CODE", code, "LISTDETAIL", detail).getJSONArray("DATA")
				.getJSONObject(0);
		assertEquals("item", row.getJSONArray("TESTITEM").getJSONObject(0).getString("ITEMNAME"));
		JSONObject info = api("TESTMAIN", "INFOLIST", "ID", id, "LISTDETAIL", detail).getJSONObject("DATA");
		assertEquals(1, info.getJSONArray("TESTITEM").size());
		// Without LISTDETAIL no item list is attached, and an unknown ID gives an empty DATA
		// object rather than an error code.
		assertNull(api("TESTMAIN", "INFOLIST", "ID", id).getJSONObject("DATA").get("TESTITEM"));
		assertTrue(api("TESTMAIN", "INFOLIST", "ID", "none", "LISTDETAIL", detail).getJSONObject("DATA").isEmpty());
	}

	@Test
	public void infoAndCount() throws Exception {
		String code = code();
		String id = create(code, "one", 5);
		assertEquals(code, api("TESTMAIN", "INFO", "ID", id).getJSONObject("DATA").getString("CODE"));
		// COUNT answers the number of matching rows directly as DATA.
		assertEquals(1, api("TESTMAIN", "COUNT", "APPCODE", "TESTMAIN", "WHERE", "CODE='" + code + "'").getIntValue("DATA"));
	}

	@Test
	public void createFillsDefaultsAndRefusesBadDataOrAnExistingKey() throws Exception {
		String code = code();
		JSONObject answer = api("TESTMAIN", "CREATE", "DATA", "[{\"CODE\":\"" + code + "\"}]");
		// A row given only CODE gets NAME 未命名 and PID SYSTEM filled in. Reusing the code gives
		// 40004, and a DATA item that is not an object gives 40003 with nothing stored.
		assertEquals("未命名", answer.getJSONArray("DATA").getJSONObject(0).getString("NAME"));
		assertEquals(1, count("CODE='" + code + "' and NAME='未命名' and PID='SYSTEM'"));

		assertEquals("40004", api("TESTMAIN", "CREATE", "DATA", "[{\"CODE\":\"" + code + "\"}]").getString("CODE"));
		assertEquals("40003", api("TESTMAIN", "CREATE", "DATA", "[\"" + code + "x\"]").getString("CODE"));
		assertEquals(0, count("CODE='" + code + "x'"));
	}

	@Test
	public void updateByIdOrWhereAndUpdateThatMatchesNothing() throws Exception {
		String code = code();
		String id = create(code, "old", 1);
		// Update by ID changes only the given field, so AMOUNT stays 1. A WHERE entry updates the
		// matching rows, and an ID that matches nothing answers 40117 with a message starting
		// 更新失败.
		assertEquals("0", api("TESTMAIN", "UPDATE", "DATA", "[{\"ID\":\"" + id + "\",\"NAME\":\"new\"}]").getString("CODE"));
		assertEquals(1, count("ID='" + id + "' and NAME='new' and AMOUNT=1"));
		api("TESTMAIN", "UPDATE", "DATA", "[{\"WHERE\":\"CODE='" + code + "'\",\"AMOUNT\":7}]");
		assertEquals(1, count("ID='" + id + "' and AMOUNT=7"));

		JSONObject answer = api("TESTMAIN", "UPDATE", "DATA", "[{\"ID\":\"nothing\",\"NAME\":\"x\"}]");
		assertEquals("40117", answer.getString("CODE"));
		assertTrue(answer.getString("MSG").startsWith("更新失败"));
	}

	@Test
	public void removeByIdsWithQuotesDoubled() throws Exception {
		String a = create(code(), "a", 1);
		String b = create(code(), "b", 1);
		String c = create(code(), "c", 1);
		// An ID may be plain, written as a bracketed quoted list, or given as a JSON array. An ID
		// holding quotes and an or clause is matched as a literal id, so it removes nothing and
		// row c survives.
		api("TESTMAIN", "REMOVE", "DATA", "[{\"ID\":\"" + a + "\"},{\"ID\":\"['" + b + "']\"}]");
		assertEquals(0, count("ID in ('" + a + "','" + b + "')"));
		assertEquals("0", api("TESTMAIN", "REMOVE", "DATA", "[{\"ID\":\"x') or ('1'='1\"}]").getString("CODE"));
		assertEquals(1, count("ID='" + c + "'"));
		String d = create(code(), "d", 1);
		String e = create(code(), "e", 1);
		api("TESTMAIN", "REMOVE", "DATA", "[{\"ID\":[\"" + d + "\",\"" + e + "\"]}]");
		assertEquals(0, count("ID in ('" + d + "','" + e + "')"));
	}

	@Test
	public void execsqlRunsTheKeyedSelectOnly() throws Exception {
		String code = code();
		create(code, "sql", 1);
		JSONObject answer = api("TESTMAIN", "EXECSQL", "DATA",
				"[{\"KEY\":\"TESTMAIN_BYCODE\",\"VALUE\":[{\"PARAMKEY\":\"CODE\",\"PARAMVALUE\":\"" + code + "\"}]}]");
		assertEquals("sql", answer.getJSONArray("DATA").getJSONObject(0).getString("NAME"));
		answer = api("TESTMAIN", "EXECSQL", "DATA",
				"[{\"KEY\":\"TESTMAIN_BYCODE\",\"VALUE\":[{\"PARAMKEY\":\"CODE\",\"PARAMVALUE\":\"O'Hara\"}]}]");
		assertEquals("0", answer.getString("CODE"));
		assertTrue(answer.getJSONArray("DATA").isEmpty());
		assertEquals("40039", api("TESTMAIN", "EXECSQL", "DATA", "[{\"KEY\":\"TESTMAIN_CLEAR\",\"VALUE\":[]}]")
				.getString("CODE"));
		assertEquals("41002", api("TESTMAIN", "EXECSQL", "DATA", "[{\"KEY\":\"TESTMAIN_BYCODE\",\"VALUE\":[]}]")
				.getString("CODE"));
	}

	@Test
	public void appdetailAnswersTheAppWithItsFieldsAndLinks() throws Exception {
		JSONObject app = api("TESTMAIN", "APPDETAIL", "APPCODE", "TESTMAIN").getJSONObject("DATA")
				.getJSONObject("TESTMAIN");
		assertEquals("T_MAIN", app.getString("MAINTABLE"));
		// The TESTMAIN definition has five fields and links to TESTITEM as its first item app.
		assertEquals(5, app.getJSONArray("P_APPFIELDS").size());
		assertEquals("TESTITEM", app.getJSONArray("P_APPLINKS").getJSONObject(0).getString("ITEMAPP"));
	}

	@Test
	public void changelistReadsTheLoggedChanges() throws Exception {
		// The time is taken before the create so all three logged actions fall after it. Changes
		// are grouped by action name, with the update logged as MODIFY.
		long since = System.currentTimeMillis();
		String id = create(code(), "log", 1);
		api("TESTMAIN", "UPDATE", "DATA", "[{\"ID\":\"" + id + "\",\"NAME\":\"log2\"}]");
		api("TESTMAIN", "REMOVE", "DATA", "[{\"ID\":\"" + id + "\"}]");
		JSONObject data = api("TESTMAIN", "CHANGELIST", "TIMESTAMP", String.valueOf(since), "AIDS", "TESTMAIN")
				.getJSONObject("DATA");
		for (String action : new String[] { "CREATE", "MODIFY", "REMOVE" }) {
			assertEquals(action, id, data.getJSONArray(action).getJSONObject(0).getString("DATAID"));
		}
		// An ACTION filter leaves a single group in DATA, and an unknown action gives 40035.
		assertEquals(1, api("TESTMAIN", "CHANGELIST", "TIMESTAMP", String.valueOf(since), "ACTION", "CREATE")
				.getJSONObject("DATA").size());
		assertEquals("40035", api("TESTMAIN", "CHANGELIST", "ACTION", "DROP").getString("CODE"));
	}

	@Test
	public void infoIsAnsweredFromTheSceneCacheAfterARowChanged() throws Exception {
		final String code = code();
		String id = create(code, "cached", 1);
		// The scene cache key is the app, CODE and the code value. The cache is filled
		// asynchronously, so the check polls.
		assertTrue(eventually(() -> String.valueOf(baseDao.getReadCache().getStr("TESTMAIN_CODE_" + code)).contains("cached")));
		api("TESTMAIN", "UPDATE", "DATA", "[{\"ID\":\"" + id + "\",\"NAME\":\"changed\"}]");
		assertTrue(eventually(() -> String.valueOf(baseDao.getReadCache().getStr("TESTMAIN_CODE_" + code))
				.contains("changed")));
		// Changing the row without going through the API shows the split: INFO by CODE still
		// answers the cached name, while INFO by ID reads the database.
		baseDao.getJdbcTemplate("").update("update T_MAIN set NAME='db only' where ID=?", id);
		assertEquals("changed", api("TESTMAIN", "INFO", "CODE", code).getJSONObject("DATA").getString("NAME"));
		assertEquals("db only", api("TESTMAIN", "INFO", "ID", id).getJSONObject("DATA").getString("NAME"));
	}
}
