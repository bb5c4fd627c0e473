/*
 * Base for scheduled jobs: holds the settings Schedul reads, namely class name, cron expression
 * and trigger and group names, and bridges Quartz's execute callback to a subclass's execute(Map).
 * When Quartz fires, the instance runs either that abstract method with the job's data map or, if
 * methodName is set, a named no-argument method on a new instance of className. Exceptions from
 * the work are logged and not passed back to Quartz.
 */
package cn.torlezo.schedultask;

import cn.torlezo.service.system.SysServer;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class Task implements Job{
	public static Logger log = Logger.getLogger(Task.class);
	private String className = "";
	private String methodName;
	private String cronExp = "";
	private String groupName = "";
	/**
	 * Starts null; Schedul.propChecked fills it with the class name before use.
	 */
	private String triggerName;
	private String repeatCount = "0";
	private Date enddatetime;
	private Date startdatetime;
	private String isruning = "0";
	/**
	 * Set from the row's ENDDATATIME by SchedultaskImpl.startSchedul; 0 when absent.
	 */
	private long lastdotime = 0;
	private String id = "";

	public abstract void execute(Map map) throws Exception;

	/**
	 * Quartz builds this object through its no-arg constructor, so methodName is null unless a
	 * subclass sets it, and the first branch runs.
	 */
	public void execute(JobExecutionContext ctx)
			throws JobExecutionException {

		if (this.getMethodName() == null) {
			try {
				Map map = ctx.getJobDetail().getJobDataMap();
				// The map put in by Schedul.addTask; "baseDao" is overwritten with the bean from
				// SysServer on every firing, replacing any DAO stored earlier.
				Map map1 = (Map) map.get("map");
				map1.put("baseDao", SysServer.getServer().getBean("baseDao"));
				execute(map1);
			} catch (Exception e) {
				log.error("执行任务调度器", e);
				e.printStackTrace();
			}
		} else {
			try {
				// A null parameter list finds a public no-argument method, which is invoked on a
				// new instance of className, not on this object.
				Method method = Class.forName(this.getClassName()).getMethod(
						this.getMethodName(), null);
				method.invoke(Class.forName(this.getClassName()).newInstance(),
						null);
			} catch (Exception e) {
				e.printStackTrace();
				log.error("执行任务调度器", e);
			}
		}

	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getCronExp() {
		return cronExp;
	}

	public void setCronExp(String cronExp) {
		this.cronExp = cronExp;
	}

	public Date getEnddatetime() {
		return enddatetime;
	}

	public void setEnddatetime(Date enddatetime) {
		this.enddatetime = enddatetime;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(String repeatCount) {
		this.repeatCount = repeatCount;
	}

	public Date getStartdatetime() {
		return startdatetime;
	}

	public void setStartdatetime(Date startdatetime) {
		this.startdatetime = startdatetime;
	}

	public String getTriggerName() {
		return triggerName;
	}

	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}

	public String getIsruning() {
		return isruning;
	}

	public void setIsruning(String isruning) {
		this.isruning = isruning;
	}

	public long getLastdotime() {
		return lastdotime;
	}

	public void setLastdotime(long lastdotime) {
		this.lastdotime = lastdotime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
