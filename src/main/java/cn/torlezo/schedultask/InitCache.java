/*
 * Scheduled job that reloads caches: it queries SYS_CACHE rows with ENABLE='Y' through the DAO
 * found under "baseDao" in the job map, passes them with the write and read caches to CacheUtil,
 * and logs the elapsed time.
 */
package cn.torlezo.schedultask;

import cn.torlezo.dao.BaseDao;
import cn.torlezo.model.DynaBean;
import cn.torlezo.util.CacheUtil;
import cn.torlezo.util.DateUtils;
import cn.torlezo.util.TaskUtil;

import java.util.Map;

public class InitCache extends Task {

	@Override
	public void execute(Map map) throws Exception {
		Map loc = TaskUtil.getLocalHost();
		log.debug(loc);
		BaseDao dao = (BaseDao) map.get("baseDao");
		long s = DateUtils.getTimestamp();
		CacheUtil.initSceneDataList(dao.getWriteCache(), dao.getReadCache(), dao.findWithQueryMap("", new DynaBean("SYS_CACHE", "and ENABLE='Y' ",
				"SORT")), dao);
		long t = DateUtils.getTimestamp();
		log.info("刷新缓存用时:"+(t-s));
	}
}
