/*
 * Checks cache upkeep, the scheduler and message reporting against the running test server. Row
 * changes made through the API or BaseDao are expected to reach Redis or memcached after a delay,
 * so assertions poll with eventually. The scheduler test makes the init-cache task fire every
 * second and restores its five-minute cron in finally. The MQ test reads the sent message back
 * from the queue, then forces a connection failure through a system property.
 */
package cn.torlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.torlezo.dao.BaseDao;
import cn.torlezo.dynamicdatasource.DynamicDataSource;
import cn.torlezo.dynamicdatasource.DynamicJdbcTemplate;
import cn.torlezo.model.DynaBean;
import cn.torlezo.model.MemaCache;
import cn.torlezo.schedultask.SchedultaskSrv;
import cn.torlezo.util.CacheUtil;
import cn.torlezo.util.SyConstant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * 缓存维护(Redis、memcached)、调度任务、消息上报
 */
public class CacheJobsTest extends ServerTestBase {

	@Test
	public void cachedAppRowIsInRedisAfterCreateAndGoneAfterRemove() throws Exception {
		final String id = api("TESTMAIN", "CREATE", "DATA", "[{\"CODE\":\"" + SyConstant.getUUID().substring(0, 10)
				+ "\",\"NAME\":\"redis\"}]").getJSONArray("DATA").getJSONObject(0).getString("ID");
		// The cache key of an app row is its ID, and removing the row must delete the key, not
		// just empty it.
		assertTrue(eventually(() -> String.valueOf(baseDao.getReadCache().getStr(id)).contains("redis")));
		api("TESTMAIN", "REMOVE", "DATA", "[{\"ID\":\"" + id + "\"}]");
		assertTrue(eventually(() -> !baseDao.getReadCache().isexist(id)));
	}

	@Test(timeout = 20000)
	public void getMStrGivesItsConnectionBack() throws Exception {
		// Each of the 1100 getMStr calls must give its connection back, or the pool runs dry and
		// the 20-second timeout fails the test. The absent key mstr_b does not disturb the first
		// value.
		baseDao.getReadCache().setStr("mstr_a", "1");
		// 多于连接池的上限(1024)次
		for (int i = 0; i < 1100; i++) {
			assertEquals("1", baseDao.getReadCache().getMStr("mstr_a,mstr_b").get(0));
		}
	}

	@Test
	public void aSystemAppRowChangeRefreshesTheLocalCache() throws Exception {
		final String code = "F" + SyConstant.getUUID().substring(0, 8);
		// A new SYS_APPFIELDS row for TESTMAIN must appear in the cached app definition, and
		// disappear once it is deleted.
		DynaBean field = new DynaBean("SYS_APPFIELDS").set("APPID", "TESTMAIN").set("FIELDCODE", code)
				.set("FIELDNAME", code).set("DBTYPE", "STR").set("SORT", 99);
		baseDao.insertOne(field);
		assertTrue(eventually(() -> fieldsOfTestMain().contains(code)));
		baseDao.delete(new DynaBean("SYS_APPFIELDS", " and ID='" + field.getStr("ID") + "'"));
		assertTrue(eventually(() -> !fieldsOfTestMain().contains(code)));
	}

	private String fieldsOfTestMain() {
		return JSON.toJSONString(CacheUtil.getSysapp(baseDao.getReadCache(), "TESTMAIN", baseDao).get("P_APPFIELDS"));
	}

	@Test
	public void baseDaoOnMemaCacheKeepsTheSameLocalAndRemoteKeys() throws Exception {
		// This second BaseDao shares the context's datasource and JDBC template but uses
		// memcached, so the same keys can be checked on that cache; clearCache empties it first.
		BaseDao memDao = new BaseDao();
		memDao.setDynamicDataSource((DynamicDataSource) context.getBean("dynamicDataSource"));
		memDao.setDynamicJdbcTemplate((DynamicJdbcTemplate) context.getBean("dynamicJdbcTemplate"));
		memDao.setMemCached(new MemaCache(SyConstant.getSetting("memcached.hosts")));
		CacheUtil.clearCache(memDao);
		assertTrue(memDao.getReadCache() instanceof MemaCache);
		assertEquals("T_MAIN", CacheUtil.getSysapp(memDao.getReadCache(), "TESTMAIN", memDao).getStr("MAINTABLE"));
		assertNotNull(CacheUtil.getDynaBeanLocKeyTypeCache(memDao.getReadCache(), "SYSPARAM", "QN_BUCKET_NAME"));

		final DynaBean row = new DynaBean("T_MAIN").set("CODE", SyConstant.getUUID().substring(0, 10)).set("NAME", "mem");
		memDao.insertOne(row);
		assertTrue(eventually(() -> String.valueOf(memDao.getReadCache().getStr(row.getStr("ID"))).contains("mem")));
		memDao.delete(new DynaBean("T_MAIN", " and ID='" + row.getStr("ID") + "'"));
		assertTrue(eventually(() -> memDao.getReadCache().getStr(row.getStr("ID")) == null));
	}

	@Test
	public void schedulerRunsInitCacheAndTasksStopAndStart() throws Exception {
		SchedultaskSrv scheduler = (SchedultaskSrv) context.getBean("schedultaskSrv");
		final String code = SyConstant.getUUID().substring(0, 10);
		baseDao.getJdbcTemplate("").update("insert into T_MAIN(ID, CODE, NAME) values (?, ?, 'job')", code, code);
		// The leading seconds field makes the task fire every second, so the cache fill shows up
		// quickly.
		baseDao.getJdbcTemplate("").update("update SYS_SCHEDULTASK set CRONEXP='* * * * * ?' where ID='T_INITCACHE'");
		try {
			scheduler.startSchedul();
			assertTrue(eventually(() -> baseDao.getReadCache().getStr("TESTMAIN_CODE_" + code) != null));

			// stopTask and startTask locate the row through TABLE_CODE and WHERE, and record
			// ISRUNNING together with the end or start time.
			DynaBean task = baseDao.findOneWithQuery("SYS_SCHEDULTASK", "T_INITCACHE");
			task.set("TABLE_CODE", "SYS_SCHEDULTASK");
			task.set("WHERE", " and ID='T_INITCACHE'");
			assertTrue(scheduler.isruning(task));
			scheduler.stopTask(task);
			assertFalse(scheduler.isruning(task));
			Map row = baseDao.findOneWithQueryMap("SYS_SCHEDULTASK", "T_INITCACHE");
			assertEquals("N", row.get("ISRUNNING"));
			assertNotNull(row.get("ENDDATATIME"));
			scheduler.startTask(task);
			assertTrue(scheduler.isruning(task));
			row = baseDao.findOneWithQueryMap("SYS_SCHEDULTASK", "T_INITCACHE");
			assertEquals("Y", row.get("ISRUNNING"));
			assertNotNull(row.get("STARTDATATIME"));
		} finally {
			// Restores the five-minute schedule and restarts the scheduler so later tests run with
			// it.
			baseDao.getJdbcTemplate("").update("update SYS_SCHEDULTASK set CRONEXP='0 0/5 * * * ?' where ID='T_INITCACHE'");
			scheduler.startSchedul();
		}
	}

	@Test
	public void sendRabbitMqPutsTheMessageOnTheQueue() throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(SyConstant.getSetting("mq.host"));
		factory.setPort(Integer.parseInt(SyConstant.getSetting("mq.port")));
		String queue = SyConstant.getSetting("mq.queue");
		try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
			channel.queueDeclare(queue, true, false, false, null);
			// The queue is purged first, so basicGet with auto-ack returns the message sent by
			// this call.
			channel.queuePurge(queue);
			assertEquals("0", api("MQ", "SENDRABBITMQ", "DATA", "[{\"N\":1}]").getString("CODE"));
			GetResponse response = channel.basicGet(queue, true);
			JSONObject message = JSON.parseObject(new String(response.getBody(), "UTF-8"));
			assertEquals("CLIENT", message.getString("SOURCE"));
			assertEquals("SYSTEM", message.getString("PID"));
			assertEquals("MQ", message.getString("AID"));
			assertEquals("SENDRABBITMQ", message.getString("ACT"));
			assertEquals(1, message.getJSONArray("DATA").getJSONObject(0).getIntValue("N"));
			// PARAMS holds the raw request parameters, so its DATA is the original JSON text.
			assertEquals("[{\"N\":1}]", message.getJSONObject("PARAMS").getString("DATA"));
		}
		// Port 1 makes the connect fail, which the API answers with 40005. The property is cleared
		// even if the assertion fails.
		System.setProperty("mq.port", "1");
		try {
			assertEquals("40005", api("MQ", "SENDRABBITMQ", "DATA", "[{\"N\":1}]").getString("CODE"));
		} finally {
			System.clearProperty("mq.port");
		}
	}
}
