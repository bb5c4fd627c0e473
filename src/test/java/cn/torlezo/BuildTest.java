/*
 * Tests the data layer directly through BaseDao and DynaBean, on the default datasource key and on
 * a second key. It also checks how the API entry answers an unknown app and dispatches an action
 * to its method. The crud helper creates the table on both keys, then inserts, counts, pages,
 * reads, updates and deletes only on the chosen key.
 */
package cn.torlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.torlezo.model.DynaBean;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * 数据层(BaseDao+SqlBuilder)与API入口
 */
public class BuildTest extends ServerTestBase {

	private void crud(String key, String table) throws Exception {
		// The table exists on both keys, so counting on the untouched key finds an empty table
		// instead of failing.
		for (String ds : new String[] { "", key }) {
			baseDao.getJdbcTemplate(ds).execute("create table if not exists " + table
					+ " (ID VARCHAR2(64) PRIMARY KEY, CODE VARCHAR2(20), QTY NUMBER(10))");
		}
		List<DynaBean> rows = new ArrayList<DynaBean>();
		for (int i = 1; i <= 5; i++) {
			rows.add(new DynaBean(table).set("CODE", "C" + i).set("QTY", i * 10));
		}
		baseDao.insertBatList(key, rows);
		baseDao.insertOne(key, new DynaBean(table).set("CODE", "C6").set("QTY", 60));
		assertEquals(6, baseDao.findCountWithQuery(key, new DynaBean(table)));

		// QTY>=20 in descending order gives C6, C5, C4, C3, C2. P_COUNT 2 with P_SIZE 2 selects
		// the second page, C4 and C3.
		DynaBean page = new DynaBean(table, " and QTY>=20", "QTY desc");
		page.set("P_COUNT", 2);
		page.set("P_SIZE", 2);
		List<DynaBean> found = baseDao.findWithQueryNoCache(key, page);
		assertEquals(2, found.size());
		assertEquals("C4", found.get(0).getStr("CODE"));
		assertEquals("C3", found.get(1).getStr("CODE"));

		// The insert filled in each bean's ID, which is read back here to fetch C1.
		DynaBean one = baseDao.findOneWithQuery(key, table, rows.get(0).getStr("ID"));
		assertEquals("C1", one.getStr("CODE"));
		DynaBean change = new DynaBean(table, " and CODE='C1'").set("QTY", 99);
		assertEquals(1, baseDao.updateOne(key, change));
		assertEquals(99, baseDao.findOneWithQuery(key, table, rows.get(0).getStr("ID")).getInt("QTY", 0));

		// Deleting QTY>=50 removes C5 and C6, which leaves three rows.
		baseDao.delete(key, new DynaBean(table, " and QTY>=50"));
		assertEquals(3, baseDao.findCountWithQuery(key, new DynaBean(table)));
	}

	@Test
	public void baseDaoOnDefaultKey() throws Exception {
		crud("", "T_BUILD1");
	}

	@Test
	public void baseDaoOnSecondKeyLeavesDefaultAlone() throws Exception {
		crud("DS2", "T_BUILD2");
		assertEquals(3, baseDao.findCountWithQuery("DS2", new DynaBean("T_BUILD2")));
		assertEquals(0, baseDao.findCountWithQuery("", new DynaBean("T_BUILD2")));
	}

	@Test
	public void apiWithoutInterfaceAnswersItsCode() throws Exception {
		JSONObject answer = api("NOSUCHAPP", "LISTINFO");
		assertEquals("40001", answer.getString("CODE"));
		assertTrue(answer.getString("MSG").startsWith("接口不存在"));
		// An app code containing a quote is also answered 40001.
		assertEquals("40001", api("TESTMAIN'", "LISTINFO").getString("CODE"));
	}

	@Test
	public void apiReachesTheMethodItsActNames() throws Exception {
		JSONObject answer = api("SYSPRODUCT", "DOACTION");
		assertEquals("0", answer.getString("CODE"));
		assertEquals("DOACTION", answer.getString("ACT"));
		assertEquals("SYS_PRODUCT", answer.getJSONObject("DATA").getString("MAINTABLE"));
	}
}
