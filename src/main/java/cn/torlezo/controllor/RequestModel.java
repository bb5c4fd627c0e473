/*
 * Carries everything one API call needs to a service method: the request parameters, the product,
 * app and interface records, the interface's parameter list, the DATA array and the shared
 * BaseService. BaseService builds the model from the path values and parameters. The controller
 * then sets the live servlet request and response before it invokes the service method. That is
 * why those two fields alone have setters, while the rest are fixed at construction.
 */
package cn.torlezo.controllor;

import cn.torlezo.model.DynaBean;
import cn.torlezo.service.BaseService;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 一次API请求:请求参数、产品、应用、接口及接口参数
 */
public class RequestModel {
	/**
	 * Null until the controller calls setRequest after getRequestModel returns; the same holds for
	 * response.
	 */
	private HttpServletRequest request;
	private HttpServletResponse response;
	private final DynaBean paramBean;
	private final DynaBean productBean;
	private final DynaBean appBean;
	private final DynaBean interfaceBean;
	private final List<DynaBean> paramList;
	private final JSONArray paramJson;
	private final BaseService baseService;

	public RequestModel(HttpServletRequest request, HttpServletResponse response, DynaBean paramBean,
			DynaBean productBean, DynaBean appBean, DynaBean interfaceBean, List<DynaBean> paramList,
			JSONArray paramJson, BaseService baseService) {
		this.request = request;
		this.response = response;
		this.paramBean = paramBean;
		this.productBean = productBean;
		this.appBean = appBean;
		this.interfaceBean = interfaceBean;
		this.paramList = paramList;
		this.paramJson = paramJson;
		this.baseService = baseService;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public DynaBean getParamBean() {
		return paramBean;
	}

	public DynaBean getProductBean() {
		return productBean;
	}

	public DynaBean getAppBean() {
		return appBean;
	}

	public DynaBean getInterfaceBean() {
		return interfaceBean;
	}

	public List<DynaBean> getParamList() {
		return paramList;
	}

	public JSONArray getParamJson() {
		return paramJson;
	}

	public BaseService getBaseService() {
		return baseService;
	}

	/**
	 * 请求的DATA参数
	 */
	public String getData() {
		// Returns null when the request carried no DATA parameter, because getStr defaults to
		// null.
		return paramBean.getStr("DATA");
	}
}
