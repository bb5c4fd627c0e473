/*
 * Implements Cache over one memcached connection and stores strings and DynaBeans as JSON text,
 * next to a process-wide in-memory map for local entries. If the connection cannot be made, the
 * constructor only logs and leaves client null. used and getEnUsed then report false, so callers
 * such as ApiUtil.checkInfoScene skip the cache. Remote writes block until memcached answers and
 * turn any failure into false. There is no pool, so the Jedis pool accessors return null.
 */
package cn.torlezo.model;

import cn.torlezo.util.BeanUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.spy.memcached.MemcachedClient;

import org.apache.log4j.Logger;

/**
 * memcached缓存(未配置Redis时使用),本地缓存与JedisCache相同
 */
public class MemaCache implements Cache {
	private static Logger logger = Logger.getLogger(MemaCache.class);
	/**
	 * Static, so every instance shares the same local entries. It is a plain HashMap with no
	 * expiry.
	 */
	protected static HashMap<String, Object> localcached = new HashMap<String, Object>();
	private MemcachedClient client;

	/**
	 * @param hosts host:port
	 */
	public MemaCache(String hosts) {
		try {
			// Expects exactly "host:port". A missing or non-numeric port throws, and the catch
			// then leaves the cache unusable.
			String[] host = hosts.split(":");
			client = new MemcachedClient(new InetSocketAddress(host[0], Integer.parseInt(host[1])));
		} catch (Exception e) {
			logger.error("memcached连接失败", e);
		}
	}

	@Override
	public boolean used() {
		return client != null;
	}

	@Override
	public boolean getEnUsed() {
		return used();
	}

	@Override
	public boolean setStr(String key, String value) {
		return setStr(client, key, value);
	}

	@Override
	public boolean setStr(Object cache, String key, String value) {
		try {
			// Expiry 0 means the entry is never expired by time. get() waits on the future for the
			// server's reply.
			return ((MemcachedClient) cache).set(key, 0, value).get();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean setDynaBean(String key, DynaBean value) {
		return setStr(key, JSON.toJSONString(value.getValues(), SerializerFeature.WriteMapNullValue));
	}

	@Override
	public boolean setStrFromListDynaBean(String keyName, List<DynaBean> dyList) {
		for (DynaBean dy : dyList) {
			// Each bean is stored under its own value of keyName. The result of each write is
			// ignored and true is returned regardless.
			setDynaBean(dy.getStr(keyName), dy);
		}
		return true;
	}

	@Override
	public boolean setStrFromListMap(String keyName, List<Map> mapList) {
		for (Map map : mapList) {
			// A map without keyName throws NullPointerException here, which stops the loop
			// partway.
			setStr(map.get(keyName).toString(), JSON.toJSONString(map, SerializerFeature.WriteMapNullValue));
		}
		return true;
	}

	@Override
	public String getStr(String key) {
		try {
			// Any failure gives null, including an unconnected client or a stored non-string
			// value, so a miss and an error look the same.
			return (String) client.get(key);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public List<String> getMStr(String keys) {
		List<String> values = new ArrayList<String>();
		// Keys are split on commas without trimming. The list follows the requested order with
		// null for each miss: "a,b" where only b exists gives [null, value of b].
		Map<String, Object> found = client.getBulk(Arrays.asList(keys.split(",")));
		for (String key : keys.split(",")) {
			values.add((String) found.get(key));
		}
		return values;
	}

	@Override
	public DynaBean getDynaBean(String key) {
		String value = getStr(key);
		return value == null ? null : BeanUtils.jsonStrToDynaBean(value);
	}

	@Override
	public boolean delete(String key) {
		try {
			return client.delete(key).get();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean replace(String key, Object value) {
		// An unconditional set of value's string form, so it also creates keys that are missing.
		return setStr(key, value.toString());
	}

	@Override
	public Map stats() {
		return client.getStats();
	}

	@Override
	public Map<String, Object> getLocalCache() {
		return localcached;
	}

	@Override
	public Object getLocKey(String key) {
		return localcached.get(key);
	}

	@Override
	public boolean setLocKey(String key, Object value) {
		localcached.put(key, value);
		return true;
	}

	@Override
	public boolean isexist(String key) {
		// Existence is checked by reading the value, so a failed read counts as absent.
		return getStr(key) != null;
	}

	@Override
	public boolean removeLocKey(String key) {
		localcached.remove(key);
		return true;
	}

	/**
	 * memcached没有连接池,连接由客户端自己维护
	 */
	@Override
	public void shutdown(Object pool, Object cache) {
	}

	@Override
	public Object getRealCache(Object pool) {
		return client;
	}

	@Override
	public Object getWritejedisPool() {
		return null;
	}

	@Override
	public Object getReadjedisPool() {
		return null;
	}
}
