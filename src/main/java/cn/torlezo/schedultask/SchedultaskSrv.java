/*
 * Controls the whole schedule, or one task given as a SYS_SCHEDULTASK row, and checks if it is
 * scheduled.
 */
package cn.torlezo.schedultask;

import cn.torlezo.model.DynaBean;

public interface SchedultaskSrv {
	public void startSchedul() throws Exception;

	public void stopSchedul() throws Exception;

	public void startTask(DynaBean schedultask) throws Exception;

	public void stopTask(DynaBean schedultask) throws Exception;

	public boolean isruning(DynaBean schedultask) throws Exception;
}
