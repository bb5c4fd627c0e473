/*
 * Writes an audit record for data changes. CREATE, UPDATE and REMOVE insert SYS_LOG rows through
 * the baseDao bean, and any other action is written to the log file only. Data arrives either as a
 * bean carrying a WHERE clause or as a list of changed beans.
 */
package cn.torlezo.util;

import cn.torlezo.dao.BaseDao;
import cn.torlezo.model.DynaBean;
import cn.torlezo.service.system.SysServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 审计日志:新增、修改、删除写入SYS_LOG(供变更列表读取),其它动作写日志文件
 */
public class LogUtil {
	private static Logger logger = Logger.getLogger(LogUtil.class);

	public static void logAppDetail(DynaBean paramBean, String aid, DynaBean interfaceBean, Object data,
			String action) {
		if (!"CREATE".equals(action) && !"UPDATE".equals(action) && !"REMOVE".equals(action)) {
			logger.info(action + " " + paramBean.getStr("PID") + "/" + aid);
			return;
		}
		try {
			BaseDao dao = (BaseDao) SysServer.getServer().getBean("baseDao");
			if (data instanceof DynaBean) {
				// Splitting on single quotes puts quoted literals at odd indexes: " and ID in
				// ('a','b')" gives a at 1 and b at 3, so one log row is written per literal.
				String[] parts = ((DynaBean) data).getStr("WHERE", "").split("'");
				for (int i = 1; i < parts.length; i += 2) {
					dao.insertOne(logBean(paramBean, aid, action, parts[i], ((DynaBean) data).getStr("WHERE")));
				}
			} else {
				for (DynaBean bean : (List<DynaBean>) data) {
					// For a list, each bean logs its own ID with its values as JSON, keeping null
					// entries.
					dao.insertOne(logBean(paramBean, aid, action, bean.getStr("ID"),
							JSON.toJSONString(bean.getValues(), SerializerFeature.WriteMapNullValue)));
				}
			}
		} catch (Exception e) {
			// Audit failures are logged and swallowed, so they never interrupt the data change
			// being logged.
			logger.error("审计日志写入失败", e);
		}
	}

	private static DynaBean logBean(DynaBean paramBean, String aid, String action, String dataId, String content) {
		DynaBean log = new DynaBean("SYS_LOG");
		log.set("PID", paramBean.getStr("PID"));
		log.set("APPID", aid);
		log.set("ACTION", action);
		log.set("LOGTIME", DateUtils.getTimestamp());
		log.set("DATAID", dataId);
		log.set("CONTENT", content);
		return log;
	}
}
