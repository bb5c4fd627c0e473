/*
 * Wraps one Quartz scheduler in a process-wide singleton and keeps its own list of the Task
 * objects it scheduled. addTask registers a task as a durable, volatile job named by its class
 * name plus a cron trigger; removeTask ends and deletes that job; stopSchedul removes every listed
 * task and then shuts Quartz down. Empty job, trigger and group names fall back to the task's
 * class name, so two tasks of one class share one job key.
 */
package cn.torlezo.schedultask;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class Schedul {

	/**
	 * 声明Quartz的调度器对象
	 */
	private Scheduler sched;

	private SchedulerFactory sf;

	/**
	 * Tasks added through addTask, in insertion order; removal relies on equals, which Task does
	 * not override, so only the same object is removed.
	 */
	private List tasks;

	private Log log;
	static private Schedul schedul = null;

	/**
	 * 
	 * 类的构造器
	 */
	private Schedul() {
		// If getScheduler throws, sched stays null until addTask obtains one.
		sf = new StdSchedulerFactory();
		tasks = new LinkedList();
		log = LogFactory.getLog(this.getClass());
		log.debug("初始化......................");
		try {
			sched = sf.getScheduler();
		} catch (SchedulerException e) {
			log.error("初始化任务调度器", e);
			e.printStackTrace();
		}
	}
	/**
	 * Synchronized lazy creation yields a single instance even under concurrent first calls.
	 */
	static public synchronized Schedul getInstance(){
		if(schedul == null){
			schedul = new Schedul();
		}
		return schedul;
	}
	/**
	 * 启用调度器
	 * 
	 * @throws Exception
	 */
	public void StartSchedul() throws Exception {
		log.debug("调度启用......................");
		sched.start();
	}

	/**
	 * Fills empty class, trigger and group names with the task's runtime class name and rejects an
	 * empty cron expression, so later Quartz calls get non-empty keys.
	 */
	public void propChecked(Task task) throws Exception {
		if (task.getClassName() == null || task.getClassName().equals("")) {
			task.setClassName(task.getClass().getName());
		}
		if (task.getCronExp() == null || task.getCronExp().equals("")) {
			log.error("调用的调度表达式CronExpression为空");
			throw new Exception("调用的调度表达式CronExpression为空.");
		}
		if (task.getTriggerName() == null || task.getTriggerName().equals("")) {
			task.setTriggerName(task.getClass().getName());
		}
		if (task.getGroupName() == null || task.getGroupName().equals("")) {
			task.setGroupName(task.getClass().getName());
		}
	}

	/**
	 * 停止调度器
	 * 
	 * @throws Exception
	 */
	public void stopSchedul() throws Exception {
		log.debug("停止调度器......................");
		// Does nothing when Quartz never started; shutdown(true) waits for running jobs to finish.
		if (sched != null && sched.isStarted()) {
			removeAllTask();
			sched.shutdown(true);
		}

	}

	/**
	 * 加入一个可调度任务
	 * 
	 * @param task
	 *            要加入的任务，其类名即Job执行类
	 * @throws Exception
	 */
	public void addTask(Task task, Map map) throws Exception {
		// A shut-down Quartz scheduler cannot be restarted, so after stopSchedul a new one is
		// fetched from the factory.
		if (sched == null || sched.isShutdown()) {
			sched = sf.getScheduler();
		}
		propChecked(task);
		log.debug("加入调度任务类:" + task.getClassName());
		// The job class is loaded by name and Quartz instantiates it for each firing, so fields
		// set on this task object do not reach the run; only the data map does.
		JobDetail job = new JobDetail(task.getClassName(), task.getGroupName(),
				Class.forName(task.getClassName()));
		job.setDurability(true);
		job.setVolatility(true);
		// The caller's map travels in the JobDataMap under "map", where Task.execute reads it.
		job.getJobDataMap().put("map", map);

		// The trigger shares the job's group and points at it by class name; a malformed cron
		// expression throws here, before anything is scheduled.
		CronTrigger trigger = new CronTrigger(task.getTriggerName(),
				task.getGroupName(), task.getClassName(), task.getGroupName(),
				task.getCronExp());
		sched.scheduleJob(job, trigger);

		tasks.add(task);
	}

	/**
	 * Only checks that a job with this key is stored in Quartz, not that it is executing.
	 */
	public boolean isruning(Task task) throws Exception {
		propChecked(task);
		JobDetail job = sched.getJobDetail(task.getClassName(),
				task.getGroupName());
		if (job != null) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 删除一个已经加入的调度任务
	 * 
	 * @param task
	 *            要删除的任务执行类
	 * @throws Exception
	 */
	public void removeTask(Task task) throws Exception {
		log.debug("终止任务......................" + task.getClassName());
		propChecked(task);
		if (!sched.isShutdown()) {
			Trigger trigger = sched.getTrigger(task.getTriggerName(),
					task.getGroupName());
			if (trigger != null) {
				trigger.setEndTime(new Date());
			}
			sched.deleteJob(task.getClassName(), task.getGroupName());
			tasks.remove(task);
		}
	}

	/**
	 * 删除所有调度的任务
	 * 
	 * @throws Exception
	 */
	public void removeAllTask() throws Exception {
		// Each task leaves the list before removeTask, whose own remove then finds nothing; if
		// removeTask throws, the loop stops with that task already off the list.
		while (!tasks.isEmpty()) {
			Task task = (Task) tasks.remove(0);
			removeTask(task);
		}
	}

	/**
	 * 获得所有调度任务数量
	 * 
	 * @return 调度任务数量
	 */
	public int getTasksNum() {
		return tasks.size();
	}

}
