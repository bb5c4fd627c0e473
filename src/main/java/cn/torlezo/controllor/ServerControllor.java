/*
 * Routes three kinds of HTTP request. Calls under /api resolve an interface through BaseService,
 * pick a ServiceListener bean named after the interface's APPID, find the method for the action by
 * reflection and merge the returned ResponseModel into a default JSON answer. Page actions under
 * /app/{method} reflectively call a same-named BaseService method that returns ModelAndView.
 * /app/execute, which Spring prefers over the pattern because it is literal, hands the request to
 * a service's execute method. All three first copy the request parameters into a DynaBean and,
 * when a TOKEN is sent, attach the user info.
 */
package cn.torlezo.controllor;

import cn.torlezo.impl.sys.ServiceListener;
import cn.torlezo.model.DynaBean;
import cn.torlezo.service.BaseService;
import cn.torlezo.service.system.SysServer;
import cn.torlezo.util.ApiUtil;
import cn.torlezo.util.CacheUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * 请求入口:API接口、应用页面动作及服务的execute动作
 */
@Controller
public class ServerControllor {
	private static Logger logger = Logger.getLogger(ServerControllor.class);

	@Resource(name = "baseService")
	private BaseService baseService;

	/**
	 * API接口:/api/{PID}/{AID}/{VERSION}/{ACT}
	 */
	@RequestMapping("/api/{PID}/{AID}/{VERSION}/{ACT}")
	public void api(@PathVariable("PID") String pid, @PathVariable("AID") String aid,
			@PathVariable("VERSION") String version, @PathVariable("ACT") String act,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		// LinkedHashMap keeps ACT, CODE, MSG, TIMESTAMP and DATA in this order in the JSON. DATA
		// is present as null because writeJson writes null map values.
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("ACT", act);
		answer.put("CODE", "0");
		answer.put("MSG", "请求成功");
		answer.put("TIMESTAMP", System.currentTimeMillis());
		answer.put("DATA", null);
		try {
			DynaBean paramBean = getParamBean(request, pid);
			paramBean.set("PID", pid).set("AID", aid).set("VERSION", version).set("ACT", act);
			RequestModel rm = baseService.getRequestModel(pid, aid, act, paramBean);
			// A null model, where no interface matched, and a missing method both end in code
			// 40001 below.
			ServiceListener service = rm == null ? null : getService(rm.getInterfaceBean().getStr("APPID"));
			Method method = service == null ? null : findMethod(service, act);
			if (method == null) {
				answer.put("CODE", "40001");
				answer.put("MSG", ApiUtil.getBackName(baseService.getBaseDao(), "40001") + ":" + pid + "/" + aid + "/" + act);
			} else {
				// The model from getRequestModel has no servlet objects yet; they are set here so
				// the service method can read the request or write its own response.
				rm.setRequest(request);
				rm.setResponse(response);
				ResponseModel result = (ResponseModel) method.invoke(service, rm);
				// Result keys overwrite the defaults, so a service that sets only DATA keeps CODE
				// 0 and the success message.
				answer.putAll(result.getResult().getValues());
			}
		} catch (Exception e) {
			// Method.invoke wraps the service's own exception in InvocationTargetException;
			// unwrapping puts the real cause in the log and in MSG.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			logger.error("接口异常", cause);
			answer.put("CODE", "40005");
			answer.put("MSG", ApiUtil.getBackName(baseService.getBaseDao(), "40005") + "参考：" + cause.getMessage());
		}
		// A service that has already written and committed the response is left alone, since
		// writing JSON after it would add to or fail on committed output.
		if (!response.isCommitted()) {
			writeJson(response, answer);
		}
	}

	/**
	 * 应用页面动作:listView、cardAdd、cardSave、viewOne、listDelete、showMenus、doAppAction1
	 */
	@RequestMapping("/app/{method}")
	public ModelAndView app(@PathVariable("method") String name, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		DynaBean paramBean = getParamBean(request, request.getParameter("P_PID"));
		// Matches on name and ModelAndView return type only, and the first match wins. One
		// parameter means (paramBean) is passed; any other count gets (request, response,
		// paramBean). For example, /app/listView calls baseService.listView.
		for (Method method : BaseService.class.getMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == ModelAndView.class) {
				try {
					return (ModelAndView) (method.getParameterTypes().length == 1 ? method.invoke(baseService, paramBean)
							: method.invoke(baseService, request, response, paramBean));
				} catch (InvocationTargetException e) {
					// Rethrows the method's own exception instead of the reflection wrapper.
					throw (Exception) e.getCause();
				}
			}
		}
		// Reached when no public BaseService method has that name with a ModelAndView return type.
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return null;
	}

	/**
	 * 服务的execute动作,P_APPID指定服务
	 */
	@RequestMapping("/app/execute")
	public void execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
		DynaBean paramBean = getParamBean(request, request.getParameter("PID"));
		// With no P_APPID the key is "", which looks up the bean "Service" and otherwise falls
		// back to parentService. A DynaBean result is written as its map.
		Object result = getService(paramBean.getStr("P_APPID", "")).execute(request, response,
				baseService.getBaseDao(), paramBean);
		if (!response.isCommitted()) {
			writeJson(response, result instanceof DynaBean ? ((DynaBean) result).getValues() : result);
		}
	}

	private DynaBean getParamBean(HttpServletRequest request, String pid) throws Exception {
		DynaBean paramBean = new DynaBean();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			paramBean.set(name, request.getParameter(name));
		}
		// Only a non-empty TOKEN triggers the product lookup and user resolution. The product
		// record comes from the read cache's local entries, keyed by the pid argument.
		if (paramBean.getStr("TOKEN", "").length() != 0) {
			DynaBean productBean = CacheUtil.getDynaBeanLocKeyTypeCache(baseService.getBaseDao().getReadCache(),
					"SYSPRODUCT", pid);
			paramBean.set("USERINFO", baseService.getUserInfo(baseService.getBaseDao(), productBean, paramBean));
		}
		return paramBean;
	}

	private ServiceListener getService(String appId) {
		// The bean name is the lowercased APPID plus "Service", so APPID ORDER gives orderService.
		// A missing bean (getBean returns null) or one that is not a ServiceListener falls back to
		// parentService.
		Object service = SysServer.getServer().getBean(appId.toLowerCase() + "Service");
		return (ServiceListener) (service instanceof ServiceListener ? service
				: SysServer.getServer().getBean("parentService"));
	}

	private Method findMethod(Object service, String act) {
		// 接口动作IMPORT、EXPORT(SYSINTERFACEMETHOD)对应importexcel、exportexcel
		act = "IMPORT".equalsIgnoreCase(act) || "EXPORT".equalsIgnoreCase(act) ? act + "EXCEL" : act;
		for (Method method : service.getClass().getMethods()) {
			// Only public methods taking exactly one RequestModel qualify, and the first
			// case-insensitive name match is used. So execute, with four parameters, cannot be
			// reached through /api.
			if (method.getName().equalsIgnoreCase(act) && method.getParameterTypes().length == 1
					&& method.getParameterTypes()[0] == RequestModel.class) {
				return method;
			}
		}
		return null;
	}

	private void writeJson(HttpServletResponse response, Object value) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		// WriteMapNullValue keeps null entries such as DATA. DisableCircularReferenceDetect writes
		// repeated objects in full instead of as $ref references.
		response.getWriter().write(JSON.toJSONString(value, SerializerFeature.WriteMapNullValue,
				SerializerFeature.DisableCircularReferenceDetect));
	}
}
