/*
 * Contract that each API service bean implements: one method per interface action, plus execute
 * for the page-side /app/execute call. Each action method takes the RequestModel and returns a
 * ResponseModel whose values the controller merges into the JSON answer. The controller finds
 * action methods by a case-insensitive match with the ACT path segment. IMPORT and EXPORT reach
 * importexcel and exportexcel.
 */
package cn.torlezo.impl.sys;

import cn.torlezo.controllor.RequestModel;
import cn.torlezo.controllor.ResponseModel;
import cn.torlezo.dao.BaseDao;
import cn.torlezo.model.DynaBean;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 服务接口:API的各个动作,以及页面的execute动作
 */
public interface ServiceListener {
	/**
	 * Interface fields are implicitly static and final, so this one logger is shared by every
	 * implementation.
	 */
	Logger logger = Logger.getLogger(ServiceListener.class);

	ResponseModel listinfo(RequestModel rm) throws Exception;

	ResponseModel listdetail(RequestModel rm) throws Exception;

	ResponseModel info(RequestModel rm) throws Exception;

	ResponseModel infolist(RequestModel rm) throws Exception;

	ResponseModel count(RequestModel rm) throws Exception;

	ResponseModel create(RequestModel rm) throws Exception;

	ResponseModel remove(RequestModel rm) throws Exception;

	ResponseModel update(RequestModel rm) throws Exception;

	ResponseModel resetpwd(RequestModel rm) throws Exception;

	ResponseModel register(RequestModel rm) throws Exception;

	ResponseModel login(RequestModel rm) throws Exception;

	ResponseModel logout(RequestModel rm) throws Exception;

	ResponseModel upload(RequestModel rm) throws Exception;

	ResponseModel execsql(RequestModel rm) throws Exception;

	ResponseModel uploadfile(RequestModel rm) throws Exception;

	ResponseModel telsms(RequestModel rm) throws Exception;

	ResponseModel checksms(RequestModel rm) throws Exception;

	ResponseModel sendmsg(RequestModel rm) throws Exception;

	ResponseModel appdetail(RequestModel rm) throws Exception;

	ResponseModel changelist(RequestModel rm) throws Exception;

	ResponseModel qntoken(RequestModel rm) throws Exception;

	ResponseModel importexcel(RequestModel rm) throws Exception;

	ResponseModel exportexcel(RequestModel rm) throws Exception;

	/**
	 * May return any object. The controller writes a DynaBean as its map and serializes anything
	 * else as it is, unless the implementation has already committed the response.
	 */
	Object execute(HttpServletRequest request, HttpServletResponse response, BaseDao baseDao, DynaBean paramBean)
			throws SQLException, Exception;
}
