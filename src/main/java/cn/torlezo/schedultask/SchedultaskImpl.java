/*
 * Drives the Quartz wrapper from the SYS_SCHEDULTASK table through the DAO. startSchedul clears
 * all scheduled tasks, schedules each row with ISRUNNING='Y', writes every row back and starts
 * Quartz; startTask, stopTask and isruning act on one row by instantiating its CLASSNAME to
 * rebuild the job key. Per-row failures are collected and thrown as one exception only after
 * Quartz has started.
 */
package cn.torlezo.schedultask;

import cn.torlezo.dao.BaseDao;
import cn.torlezo.model.DynaBean;
import cn.torlezo.util.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchedultaskImpl implements SchedultaskSrv{
	private BaseDao baseDao;
	/**
	 * Shares the process-wide singleton, so every instance controls the same Quartz scheduler.
	 */
	private Schedul schedul = Schedul.getInstance();

	@Override
	public void startSchedul() throws Exception {
		String info = "";
		List<DynaBean> tasks = getBaseDao().findWithQueryNoCache("",
				new DynaBean("SYS_SCHEDULTASK", " and ISRUNNING='Y'"));
		// Clearing first lets a repeat call schedule the rows again without clashing job keys.
		schedul.removeAllTask();
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i) instanceof DynaBean) {
				
				DynaBean schedultask = tasks.get(i);
				// TABLE_CODE and WHERE on the row are what updateOne receives to address this row
				// by its ID.
				schedultask.set("TABLE_CODE", "SYS_SCHEDULTASK");
				schedultask.set("WHERE", " and ID='"
						+ schedultask.getStr("ID") + "'");
				try {
					// Needs a public no-arg constructor; a missing class, a non-Task class or a
					// bad cron expression lands in the catch, which marks the row ISRUNNING='N'
					// and appends its DESCRIPTION to the error text.
					Task task = (Task) Class.forName(schedultask.getStr("CLASSNAME")).newInstance();
					task.setCronExp(schedultask.getStr("CRONEXP"));
					task.setClassName(schedultask.getStr("CLASSNAME"));
					task.setStartdatetime(new Date());
					task.setLastdotime(schedultask.getLong("ENDDATATIME", 0L));
					task.setId(schedultask.getStr("ID"));

					Map map = new HashMap();
					map.put("taskBean", schedultask);
					map.put("baseDao", getBaseDao());
					schedul.addTask(task, map);
				} catch (Exception e) {
					e.printStackTrace();
					schedultask.setStr("ISRUNNING", "N");
					info += "任务:’" + schedultask.getStr("DESCRIPTION") + "'启动失败\n";
				}
				// Runs for scheduled and failed rows alike, so the stored ISRUNNING reflects the
				// outcome.
				getBaseDao().updateOne("", schedultask);
			} else {
				throw new Exception("类型错误，请继承Tast类");
			}
		}
		// Quartz starts even if some rows failed; the collected messages are thrown afterwards.
		schedul.StartSchedul();
		if(info.length()!=0){
			throw new Exception(info);
		}
	}

	@Override
	public void stopSchedul() throws Exception {
		schedul.stopSchedul();
	}

	@Override
	public void startTask(DynaBean schedultask) throws Exception {

		Task task = (Task) Class.forName(schedultask.getStr("CLASSNAME"))
				.newInstance();
		task.setCronExp(schedultask.getStr("CRONEXP"));
		// The job key comes from the class name, so any scheduled task of the same class blocks
		// this start.
		if (schedul.isruning(task)) {
			throw new Exception("任务'" + schedultask.getStr("DESCRIPTION")
					+ "'已经启动,不能再次启动.");
		}
		schedul.removeTask(task);
		Map map = new HashMap();
		// Unlike startSchedul, this map carries no "taskBean" entry.
		map.put("baseDao", getBaseDao());
		schedul.addTask(task, map);

		schedul.StartSchedul();
		schedultask.set("TABLE_CODE", "SYS_SCHEDULTASK");
		schedultask.set("WHERE", " and ID='" + schedultask.getStr("ID") + "'");
		// Re-checks after starting to record the outcome: ISRUNNING Y with STARTDATATIME, or N.
		if (schedul.isruning(task)) {
			schedultask.setStr("ISRUNNING", "Y");
			schedultask.setLong("STARTDATATIME", DateUtils.getTimestamp());
			getBaseDao().updateOne("", schedultask);
		} else {
			schedultask.setStr("ISRUNNING", "N");
			getBaseDao().updateOne("", schedultask);
		}
	}

	@Override
	public void stopTask(DynaBean schedultask) throws Exception {
		Task task = (Task) Class.forName(schedultask.getStr("CLASSNAME"))
				.newInstance();
		task.setCronExp(schedultask.getStr("CRONEXP"));
		if (!schedul.isruning(task)) {
			throw new Exception("任务'" + schedultask.getStr("DESCRIPTION")
					+ "'没有启动,不用停止.");
		}
		schedul.removeTask(task);
		// If the job still exists after removal the row stays Y; otherwise ENDDATATIME is stamped
		// and ISRUNNING set to N.
		if (schedul.isruning(task)) {
			schedultask.setStr("ISRUNNING", "Y");
			getBaseDao().updateOne("", schedultask);
		} else {
			schedultask.setLong("ENDDATATIME", DateUtils.getTimestamp());
			schedultask.setStr("ISRUNNING", "N");
			getBaseDao().updateOne("", schedultask);
		}
	}

	@Override
	public boolean isruning(DynaBean schedultask) throws Exception {
		Task task = (Task) Class.forName(schedultask.getStr("CLASSNAME"))
				.newInstance();
		task.setCronExp(schedultask.getStr("CRONEXP"));
		return schedul.isruning(task);

	}

	public BaseDao getBaseDao() {
		return baseDao;
	}

	public void setBaseDao(BaseDao baseDao) {
		this.baseDao = baseDao;
	}

}
