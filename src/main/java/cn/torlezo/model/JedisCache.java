/*
 * Implements the cache contract over Redis through Jedis, with two static connection pools, one
 * for reads and one for writes, shared by every instance. The static factories build a pool once
 * from a "host:port:password" string and return a new instance whose flag records whether setup
 * succeeded. Most data methods borrow a connection from the pool matching their direction, run one
 * command, hand the connection back through shutdown on success, and turn any exception into null
 * or false. A static HashMap acts as a process-wide local cache, separate from Redis.
 */
package cn.torlezo.model;

import cn.torlezo.util.BeanUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;


public class JedisCache implements Cache {
	private static Logger logger = Logger.getLogger(JedisCache.class); 
	/**
	 * Static, so every instance reads and writes the same entries; it is a plain HashMap.
	 */
	protected static HashMap<String, Object> localcached = new HashMap<String, Object>();
	/**
	 * Set by the factories: true when the pool already existed or was just built, false when setup
	 * threw.
	 */
	private boolean enUsed = false;


	private static int MAX_ACTIVE = 1024;
	private static int MAX_IDLE = 200;
	/**
	 * A negative wait makes a borrower block until a connection is free instead of timing out.
	 */
	private static int MAX_WAIT = -1;
	private static int TIMEOUT = 4000;
	private static boolean TEST_ON_BORROW = true;
	/**
	 * Static, so the first successful getWriteInstance fixes the write pool for the whole process;
	 * later calls ignore their hosts argument.
	 */
	private static JedisPool writejedisPool = null;

	@Override
	public JedisPool getWritejedisPool() {
		return writejedisPool;
	}

	@Override
	public JedisPool getReadjedisPool() {
		return readjedisPool;
	}

	/**
	 * Static read pool, fixed by the first getReadInstance call in the same way as the write pool.
	 */
	private static JedisPool readjedisPool = null;

	@Override
	public boolean used() {
		return enUsed;
	}
	
	public static Cache getReadInstance(String hosts) {
		Jedis rd = null;
		JedisCache redisCached = new JedisCache();
		try {
			if (readjedisPool == null) {
				// hosts must split on ':' into at least three parts, e.g. "cachehost:6379:pw"
				// gives host "cachehost", port 6379 and password "pw"; fewer parts or a
				// non-numeric port throw and land in the catch with the flag false.
				String[] host = hosts.split(":");
				JedisPoolConfig config = new JedisPoolConfig();
				config.setMaxTotal(MAX_ACTIVE);
				config.setMaxIdle(MAX_IDLE);
				// 获取连接时的最大等待毫秒数(如果设置为阻塞时BlockWhenExhausted,则在阻塞时间内没有获取到连接，则抛出异常)
				config.setMaxWaitMillis(MAX_WAIT);
				// 在获取连接的时候是否检查有效性
				config.setTestOnBorrow(TEST_ON_BORROW);
				readjedisPool = new JedisPool(config, host[0], Integer.parseInt(host[1]), TIMEOUT, host[2]);
				redisCached.setEnUsed(true);
				// Borrows one connection and pings to prove the server answers; a failure jumps to
				// the catch and clears the flag, otherwise the connection goes back to the pool.
				rd = readjedisPool.getResource();
				rd.ping();
				redisCached.shutdown(readjedisPool, rd);
			} else {
				// Once the pool field is non-null, no connection test is made and the flag is set
				// true without contacting the server.
				redisCached.setEnUsed(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			redisCached.setEnUsed(false);
		}
		return redisCached;
	}

	
	/**
	 * Same host format as getReadInstance, but with no ping: the flag becomes true as soon as the
	 * pool object is built, so an unreachable server shows up only on the first command.
	 */
	public static Cache getWriteInstance(String hosts){
		JedisCache redisCached = new JedisCache();
		try {
			if(writejedisPool == null){
				String[] host = hosts.split(":");
				JedisPoolConfig config = new JedisPoolConfig();
				config.setMaxTotal(MAX_ACTIVE);
				config.setMaxIdle(MAX_IDLE);
				// 获取连接时的最大等待毫秒数(如果设置为阻塞时BlockWhenExhausted,则在阻塞时间内没有获取到连接，则抛出异常)
				config.setMaxWaitMillis(MAX_WAIT);
				// 在获取连接的时候是否检查有效性
				config.setTestOnBorrow(TEST_ON_BORROW);
				writejedisPool = new JedisPool(config, host[0], Integer.parseInt(host[1]), TIMEOUT, host[2]);
				redisCached.setEnUsed(true);
			}else{
				redisCached.setEnUsed(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			redisCached.setEnUsed(false);
		}
		return redisCached;
	}

	
	private void setEnUsed(boolean b) {
		this.enUsed = b;
		
	}

	@Override
	public boolean getEnUsed() {
	    return enUsed;
	 }
	
	@Override
	public void shutdown(Object jedisPool,Object jedis) {
		JedisPool pool = (JedisPool) jedisPool;
		if (jedis != null) {
			pool.returnResource((Jedis) jedis);
		}
	}
	
	/**
	 * keys is comma-separated, e.g. "a,b,c" issues MGET a b c; the list holds one entry per key in
	 * that order, null for a missing key. Like getMStr, but also logs the result.
	 */
	public List<String> getKeys(String keys){
		try {
			Jedis jedis = getJedis(readjedisPool);
			List<String> s = jedis.mget(keys.split(","));
			logger.info("Result:" + s);
			shutdown(readjedisPool, jedis);
			return s;
		}catch (Exception ex) {
			return null;
		}
	}
	
	
	public Jedis getJedis(JedisPool jedisPool) throws Exception{
		return jedisPool.getResource();
	}

	@Override
	public boolean setDynaBean(String key, DynaBean value) {
		// Stores only the bean's values map as JSON; WriteMapNullValue keeps null-valued entries
		// as explicit nulls so they come back through getDynaBean.
		String va = JSON.toJSONString(value.getValues(),
				SerializerFeature.WriteMapNullValue);
		return setStr(key, va);
	}

	@Override
	public String getStr(String key) {
		try {
			Jedis jedis = getJedis(readjedisPool);
			String value = jedis.get(key);
			shutdown(readjedisPool, jedis);
			return value;
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public boolean delete(String key) {
		try {
			Jedis jedis = getJedis(writejedisPool);
			// del returns how many keys were removed, so true means the key existed.
			if (jedis.del(key) > 0) {
				shutdown(writejedisPool, jedis);
				return true;
			} else {
				shutdown(writejedisPool, jedis);
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public boolean replace(String key, Object value) {
		try {
			// setStr borrows its own connection for the write; the one taken here is unused and
			// returned afterwards. A null value throws on toString and yields false.
			Jedis jedis = getJedis(writejedisPool);
			boolean v = setStr(key, value.toString());
			shutdown(writejedisPool, jedis);
			return v;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Map stats() {
		return null;
	}

	@Override
	public Map getLocalCache() {
		return localcached;
	}

	@Override
	public boolean setStr(String key, String value) {
		try {
			Jedis jedis = getJedis(writejedisPool);
			jedis.set(key, value);
			shutdown(writejedisPool, jedis);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public boolean setStrFromListDynaBean(String keyName, List<DynaBean> dyList) {
		try {
			Jedis jedis = getJedis(writejedisPool);
			for (DynaBean dy : dyList) {
				jedis.set(
						dy.getStr(keyName),
						JSON.toJSONString(dy.getValues(),
								SerializerFeature.WriteMapNullValue));
				logger.info("SetStrFromListDynaBean(" + dy.getStr(keyName) + " : " + dy
						+ ")");
			}
			shutdown(writejedisPool, jedis);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public boolean setStrFromListMap(String keyName, List<Map> mapList) {
		try {
			Jedis jedis = getJedis(writejedisPool);
			for (Map map : mapList) {
				jedis.set(
						map.get(keyName).toString(),
						JSON.toJSONString(map, SerializerFeature.WriteMapNullValue));
			}
			shutdown(writejedisPool, jedis);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public DynaBean getDynaBean(String key) {
		String value = getStr(key);
		if (value == null) {
			return null;
		}
		return BeanUtils.jsonStrToDynaBean(value);
	}

	public static String decryptBASE64(String key) {
		try {
			// The MIME decoder skips line separators such as those encryptBASE64 inserts;
			// malformed input throws IllegalArgumentException, which this catch does not handle.
			byte[] bt = Base64.getMimeDecoder().decode(key);
			return new String(bt, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String encryptBASE64(String key) {
		// Encodes with the platform default charset while decryptBASE64 reads UTF-8; MIME output
		// is wrapped into lines of 76 characters.
		byte[] bt = key.getBytes();
		return Base64.getMimeEncoder().encodeToString(bt);
	}

	@Override
	public boolean isexist(String key) {
		try {
			Jedis jedis = getJedis(readjedisPool);
			boolean v = jedis.exists(key);
			shutdown(readjedisPool, jedis);
			return v;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public Object getLocKey(String key) {
		return getLocalCache().get(key);
	}

	@Override
	public boolean setLocKey(String key, Object value) {
		getLocalCache().put(key, value);
		return true;
	}

	@Override
	public boolean removeLocKey(String key) {
		getLocalCache().remove(key);
		return true;
	}

	/**
	 * Writes through a caller-supplied Jedis connection, e.g. one from getRealCache, without
	 * borrowing or returning it; unlike the other setters, exceptions propagate.
	 */
	@Override
	public boolean setStr(Object cache, String key, String value) {
		((Jedis) cache).set(key, value);
		return true;
	}

	@Override
	public Object getRealCache(Object pool) {
		try {
			return getJedis((JedisPool) pool);
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public List<String> getMStr(String keys) {
		try {
			Jedis jedis = getJedis(readjedisPool);
			List<String> s = jedis.mget(keys.split(","));
			shutdown(readjedisPool, jedis);
			return s;
		}catch (Exception ex) {
			return null;
		}
	}

}
