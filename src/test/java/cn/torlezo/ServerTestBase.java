/*
 * Base for tests that load the application's servlet Spring configuration into a web context and
 * send requests to it without a server. A fresh MockMvc is built from that context before each
 * test, and `call` adds alternating name/value parameters and parses the reply as JSON. `api`
 * targets the SYSTEM product at version 1.0, and `eventually` polls a check for background work.
 */
package cn.torlezo;

import cn.torlezo.dao.BaseDao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * 与程序相同的Spring配置(server-servlet.xml)上的请求
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("target/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/server-servlet.xml")
public abstract class ServerTestBase {
	@Resource
	protected WebApplicationContext context;
	@Resource(name = "baseDao")
	protected BaseDao baseDao;
	/**
	 * Rebuilt before every test from the shared context.
	 */
	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	/**
	 * params must alternate name and value; an odd count reaches past the array end and throws.
	 */
	protected JSONObject call(MockHttpServletRequestBuilder request, String... params) throws Exception {
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString());
	}

	/**
	 * GET /api/SYSTEM/{aid}/1.0/{act}
	 */
	protected JSONObject api(String aid, String act, String... params) throws Exception {
		return call(MockMvcRequestBuilders.get("/api/SYSTEM/" + aid + "/1.0/" + act), params);
	}

	/**
	 * 等待后台线程(缓存维护)完成
	 */
	protected static boolean eventually(java.util.concurrent.Callable<Boolean> check) throws Exception {
		// Polls up to 50 times, sleeping 100 ms between tries, about five seconds in all, and
		// returns false if the check never passes.
		for (int i = 0; i < 50; i++) {
			if (check.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
