/*
 * Spring calls setApplicationContext when it creates this bean, and that call also stores the
 * instance in a static field. getServer returns null until then, so lookups only work after
 * context startup.
 */
package cn.torlezo.service.system;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有Spring上下文,供非Spring创建的对象(如调度任务)取得Bean
 */
public class SysServer implements ApplicationContextAware {
	private static SysServer server;
	private ApplicationContext context;

	public static SysServer getServer() {
		return server;
	}

	@Override
	public void setApplicationContext(ApplicationContext context) {
		this.context = context;
		server = this;
	}

	/**
	 * 按名称取Bean,没有时返回null
	 */
	public Object getBean(String name) {
		// containsBean is checked first, so a missing name gives null instead of
		// NoSuchBeanDefinitionException.
		return context.containsBean(name) ? context.getBean(name) : null;
	}
}
