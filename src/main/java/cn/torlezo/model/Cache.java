/*
 * Declares the cache contract: string and bean storage by key, batch loads from lists keyed by a
 * named field, a process-local key/value map, and access to the underlying read and write pools
 * and raw connections.
 */
package cn.torlezo.model;

import java.util.List;
import java.util.Map;

public interface Cache {
	public boolean used();
	public boolean setStr(String key, String value);
	public boolean setDynaBean(String key, DynaBean value);
	public boolean setStrFromListDynaBean(String keyName, List<DynaBean> dy);
	public String getStr(String key);
	public List<String> getMStr(String keys);
	public DynaBean getDynaBean(String key);
	public boolean delete(String key);
	public boolean replace(String key, Object value);
	public Map stats();
	public Map<String, Object> getLocalCache();
	public Object getLocKey(String key);
	public boolean setLocKey(String key, Object value);
	public boolean isexist(String key);
	public boolean removeLocKey(String key);
	public boolean setStrFromListMap(String keyName, List<Map> dy);
	public boolean setStr(Object cache, String key, String value);
	/**
	 * Both arguments are untyped; an implementation casts them to its own pool and connection
	 * types and returns the connection to that pool.
	 */
	public void shutdown(Object jedisPool,Object jedis);
	public Object getRealCache(Object pool);
	public  Object getWritejedisPool();
	public  Object getReadjedisPool();
	public  boolean getEnUsed();
}
