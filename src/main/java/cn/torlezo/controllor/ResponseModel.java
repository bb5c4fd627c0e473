/*
 * Collects a service method's reply in one DynaBean. The API controller copies its keys (CODE,
 * MSG, DATA and any others a service sets) over its default answer map.
 */
package cn.torlezo.controllor;

import cn.torlezo.model.DynaBean;

/**
 * API的返回:result中的值覆盖默认的ACT、CODE、MSG、TIMESTAMP、DATA
 */
public class ResponseModel {
	private final DynaBean result = new DynaBean();

	public static ResponseModel getInstance() {
		return new ResponseModel();
	}

	public DynaBean getResult() {
		return result;
	}

	public void setCode(String code) {
		result.setStr("CODE", code);
	}

	public void setMsg(String msg) {
		result.setStr("MSG", msg);
	}

	public String getMsg() {
		return result.getStr("MSG");
	}

	public void setData(Object data) {
		result.set("DATA", data);
	}
}
