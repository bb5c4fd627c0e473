package cn.torlezo.service;

import cn.torlezo.dao.BaseDao;
import cn.torlezo.model.DynaBean;
import cn.torlezo.util.ApiUtil;
import cn.torlezo.util.BeanUtils;
import cn.torlezo.util.CacheUtil;
import cn.torlezo.util.ExcelUtil;
import cn.torlezo.util.PageUtil;
import cn.torlezo.util.ServiceUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.ModelAndView;

public class BaseService {
	private static Logger logger = Logger.getLogger(BaseService.class);

	@Resource(name = "baseDao")
	private BaseDao baseDao;

	public BaseDao getBaseDao() {
		return baseDao;
	}

	public void setBaseDao(BaseDao baseDao) {
		this.baseDao = baseDao;
	}

	public ModelAndView doAppAction1(HttpServletRequest request, HttpServletResponse response, DynaBean paramBean) {
		ModelAndView view = new ModelAndView("/view");
		return view;
	}

	public Object getUserInfo(BaseDao baseDao, DynaBean bean_temp, DynaBean paramBean) throws SQLException, Exception {
		DynaBean bean = new DynaBean("");
		bean.setStr("LISTDETAIL", "[" + "{'AID':'SYSCOMPANY','PAGESIZE':'1','PAGENUM':'1'}," + "{'AID':'SYSPERSON','PAGESIZE':'1','PAGENUM':'1'}," + "{'AID':'SYSROLE','PAGESIZE':'1','PAGENUM':'1'}]");
		DynaBean sysappBean = CacheUtil.getSysapp(baseDao.getReadCache(), "SYSUSER", baseDao);
		List<Map> list = baseDao.findWithQueryMap(new DynaBean("SYS_USER", "AND USERCODE in (select USERID from SYS_SESSION where TOKEN='" + paramBean.getStr("TOKEN") + "')"));
		if (list.size() != 0) {
			ApiUtil.detailList(this, bean_temp, sysappBean, bean, list.get(0));
			return list.get(0);
		}
		return null;

	}

	public Object exportExcel(HttpServletRequest request, HttpServletResponse response, DynaBean paramBean) throws SQLException, Exception {
		DynaBean sysappBean = CacheUtil.getSysapp(baseDao.getReadCache(), paramBean.getStr("AID"), baseDao);
		String TABLE_CODE = sysappBean.get("MAINTABLE").toString();
		Map map = new HashMap();
		List<DynaBean> list = null;
		List<Map> appfields = (List<Map>) sysappBean.get("P_APPFIELDS");
		LinkedHashMap<String, String> enMap = new LinkedHashMap<String, String>();
		for (Map maps : appfields) {
			enMap.put(maps.get("FIELDCODE").toString(), (String) maps.get("FIELDNAME").toString());// 通过bean集合得到map
		}
		try {
			if (paramBean.getStr("SQLKEY", "").length() != 0) {
				String str = paramBean.getStr("SQLKEY");
				JSONObject json = JSONObject.parseObject(str);
				List<DynaBean> findWithQueryNoCache = findWithQueryNoCache(new DynaBean("SYS_SQLEXECUTE", " and SQLKEY='" + json.getString("KEY") + "'"));
				for (DynaBean dynaBean : findWithQueryNoCache) {
					String SQL = dynaBean.getStr("SQLVALUE", "");
					JSONArray jsonArray = json.getJSONArray("VALUE");
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject sqlobj = jsonArray.getJSONObject(i);
						SQL = SQL.replace(":{" + sqlobj.getString("PARAMKEY") + "}", sqlobj.getString("PARAMVALUE"));
					}
					dynaBean.setStr("SQL", SQL);
					dynaBean.setStr("TABLE_CODE", "SYS_SQLEXECUTE");
					list = baseDao.findWithQueryNoCache(dynaBean);
				}
			} else {
				list = baseDao.findWithQueryNoCache(new DynaBean(TABLE_CODE, "AND " + paramBean.getStr("WHERE"), sysappBean.getStr("SORT", "")));
			}
			ExcelUtil.listToExcel(list, enMap, "sheet", response, sysappBean);
			map.put("message", "成功");
			map.put("succes", true);
		} catch (Exception e) {
			map.put("message", e.getMessage());
			map.put("succes", false);
		}
		return map;
	}

	public Object importExcel(HttpServletRequest request, HttpServletResponse response, DynaBean paramBean) throws SQLException, Exception {
		InputStream inputStream = null;
		List<DynaBean> list = null;
		// 解析器解析request的上下文
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(request.getSession().getServletContext());
		if (multipartResolver.isMultipart(request)) {
			DynaBean sysappBean = CacheUtil.getSysapp(baseDao.getReadCache(), paramBean.getStr("AID"), baseDao);
			List<Map> appfields = (List<Map>) sysappBean.get("P_APPFIELDS");
			LinkedHashMap<String, String> enMap = new LinkedHashMap<String, String>();
			// 默认以ID作为唯一性字段
			String[] uniqueFields = { "ID" };
			// 定义导入字段类型
			Map map = new HashMap();
			for (Map maps : appfields) {
				enMap.put(maps.get("FIELDNAME").toString(), (String) maps.get("FIELDCODE").toString());
				if (maps.get("DBTYPE").equals("STR")) {
					map.put(maps.get("FIELDCODE"), "str");
				} else {
					map.put(maps.get("FIELDCODE"), "num");
				}
			}
			// 获得迭代器
			MultipartHttpServletRequest multiRequest = null;
			multiRequest = (MultipartHttpServletRequest) request;
			Iterator<String> iter = multiRequest.getFileNames();
			boolean checkHasFile = false;
			while (iter.hasNext()) {
				// 遍历每一个文件
				// 时间戳
				int pre = (int) System.currentTimeMillis();
				MultipartFile file = multiRequest.getFile(iter.next());
				String TABLE_CODE = sysappBean.get("MAINTABLE").toString();
				list = ExcelUtil.excelToList(paramBean, baseDao, file, TABLE_CODE, map, enMap, uniqueFields);
				for (DynaBean dynaBean : list) {
					dynaBean.set("TABLE_CODE", TABLE_CODE);
				}
				baseDao.insertBatList(list);
			}
		}
		return list;
	}

	public List<DynaBean> findWithQueryNoCache(DynaBean paramBean) {
		return baseDao.findWithQueryNoCache(paramBean);
	}

	public DynaBean findOneWithQuery(String tablecode, String strID) {
		return baseDao.findOneWithQuery(tablecode.toUpperCase(), strID);
	}

	public Map findOneMapWithQuery(String tablecode, String strID) {
		return baseDao.findOneWithQueryMap(tablecode.toUpperCase(), strID);
	}

	public long findCountWithQuery(DynaBean dynaBean) {
		return baseDao.findCountWithQuery(dynaBean);
	}

	public long insertList(List<DynaBean> list) {
		return baseDao.insertList(list);
	}

	public long insertBatList(List<DynaBean> list) throws Exception {
		return baseDao.insertBatList(list);
	}

	public long insertOne(DynaBean dynaBean) {
		return baseDao.insertOne(dynaBean);
	}

	public long insertOne(DynaBean dynaBean, DynaBean tableDef) {
		return baseDao.insertOne(dynaBean, tableDef);
	}

	public long updateBatList(List<DynaBean> list, DynaBean tableDef) {
		return baseDao.updateBatList(list, tableDef);
	}

	public long updateList(List<DynaBean> list) throws Exception {
		return baseDao.updateList(list);
	}

	public long updateOne(DynaBean dynaBean, DynaBean tableDef) {
		return baseDao.updateOne(dynaBean, tableDef);
	}

	public long updateOne(DynaBean dynaBean) {
		return baseDao.updateOne(dynaBean);
	}

	public long delete(DynaBean dynaBean) {
		return baseDao.delete(dynaBean);
	}

	public long delete(DynaBean dynaBean, DynaBean tableDef) {
		return baseDao.delete(dynaBean, tableDef);
	}

	public DynaBean findSysAppByCode(String appid) throws SQLException, Exception {
		if (appid == null)
			return null;
		DynaBean sysappBean = CacheUtil.getSysapp(baseDao.getReadCache(), appid, baseDao);
		// 缓存里面没有
		if (sysappBean == null) {
			List<DynaBean> sysappList = baseDao.findWithQueryNoCache(new DynaBean("SYS_APP", "and APPID='" + appid + "'"));
			// 如果成功 初始化缓存 返回对应实体
			if (sysappList.size() > 0) {
				try {
					// 在此处初始化FIELDS和BUTTONS，初始化过后缓存里面也包含了这些子信息
					saveSysAppFieldsFromTableDef(sysappList.get(0));
					findButtonsFromAppid(appid);
					CacheUtil.initSysapp(baseDao.getWriteCache(), sysappList.get(0), baseDao, baseDao.getDataSource().getConnection());
					sysappBean = CacheUtil.getSysapp(baseDao.getReadCache(), appid, baseDao);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			} else {
				return null;
			}
		}
		List<Map> sysappfieldsMapList = (List<Map>) sysappBean.get("P_APPFIELDS");
		// 没有fields时根据表定义生成并插入数据库
		if (sysappfieldsMapList == null || sysappfieldsMapList.size() == 0) {
			sysappfieldsMapList = new ArrayList<Map>();
			List<DynaBean> sysappfieldList = saveSysAppFieldsFromTableDef(sysappBean);
			for (DynaBean dynaBean : sysappfieldList) {
				sysappfieldsMapList.add(dynaBean.getValues());
			}
			sysappBean.set("P_APPFIELDS", sysappfieldsMapList);
		}

		List<Map> sysappbuttonsMapList = (List<Map>) sysappBean.get("P_APPBUTTONS");
		if (sysappbuttonsMapList == null || sysappbuttonsMapList.size() == 0) {
			sysappbuttonsMapList = findButtonsFromAppid(appid);
			sysappBean.set("P_APPBUTTONS", sysappbuttonsMapList);
		}
		return sysappBean;
	}

	public DynaBean findSysAppByCode11(String appid) throws SQLException, Exception {
		if (appid == null)
			return null;
		// 缓存里面没有SYSAPP就直接返回
		DynaBean sysappBean = CacheUtil.getSysapp(baseDao.getReadCache(), appid, baseDao);
		if (sysappBean == null)
			return null;
		List<Map> sysappfieldsMapList = (List<Map>) sysappBean.get("P_APPFIELDS");
		// 没有fields时根据表定义生成并插入数据库
		if (sysappfieldsMapList == null || sysappfieldsMapList.size() == 0) {
			List<DynaBean> listfrom = saveSysAppFieldsFromTableDef(sysappBean);
			List<Map> fieldsMap = new ArrayList<Map>();
			for (DynaBean dynaBean : listfrom) {
				fieldsMap.add(dynaBean.getValues());
			}
			sysappBean.set("P_APPFIELDS", fieldsMap);
		}

		List<Map> sysappbuttonsMapList = (List<Map>) sysappBean.get("P_APPBUTTONS");
		if (sysappbuttonsMapList == null || sysappbuttonsMapList.size() == 0) {
			sysappbuttonsMapList = findButtonsFromAppid(appid);
			sysappBean.set("P_APPBUTTONS", sysappbuttonsMapList);
		}
		return sysappBean;
	}

	public DynaBean findSysMenuByMenuid(String menuid) {
		if (menuid == null)
			return null;
		// MENU不走缓存，直接查数据库
		List<DynaBean> menuList = null;
		if ((menuList = findWithQueryNoCache(new DynaBean("SYS_MENU", " and MENUID='" + menuid + "'"))).size() > 0)
			return menuList.get(0);
		return null;
	}

	public List<DynaBean> findSysAppLinksByMainAppId(String appid, String pid) throws SQLException, Exception {
		DynaBean dynaBean = new DynaBean("SYS_APPLINKS", "and MAINAPP='" + appid + "'");
		dynaBean.setStr("SELECT", "ITEMAPP");
		List<Map> listMap = baseDao.findWithQueryNoCacheMap(dynaBean);
		List<DynaBean> beanList = new ArrayList<DynaBean>();
		for (Map map : listMap) {
			DynaBean sysapp = CacheUtil.getSysapp(baseDao.getReadCache(), map.get("ITEMAPP").toString(), baseDao);
			beanList.add(sysapp);
		}
		return beanList;
	}

	public List<DynaBean> saveSysAppFieldsFromTableDef(String appid) throws SQLException, Exception {
		return saveSysAppFieldsFromTableDef(findSysAppByCode(appid));
	}

	public List<DynaBean> saveSysAppFieldsFromTableDef(DynaBean sysappBean) throws Exception {
		DynaBean defBean = baseDao.getTableDef(sysappBean.getStr("MAINTABLE"));
		List<DynaBean> list = findWithQueryNoCache(new DynaBean("SYS_APPFIELDS", " and APPID='" + sysappBean.getStr("APPID") + "'"));
		// 数据库已有fields直接返回
		if (list.size() != 0) {
			return list;
		} else {
			List<DynaBean> list1 = ServiceUtil.getFieldBeanByAppBean(sysappBean, defBean);
			if (list1.size() > 0) {
				insertBatList(list1);
			}
			return list1;
		}

	}

	// 根据appbean和主表，得到主表这一条数据，主表的值都在这个对象中
	public DynaBean getBeanByAppIdBeanId(String mainapp, String mainappid) throws SQLException, Exception {
		DynaBean mainappBean = findSysAppByCode(mainapp);
		DynaBean mDynaBean = findOneWithQuery(mainappBean.getStr("MAINTABLE"), mainappid);
		return mDynaBean;
	}

	public DynaBean getBeanByAppBeanMainId(DynaBean dynaBean, String mainappid) {
		DynaBean mDynaBean = findOneWithQuery(dynaBean.getStr("MAINTABLE"), mainappid);
		return mDynaBean;
	}

	// 根据主表bean 和子表 得到拼接前的过滤条件
	public DynaBean getLinkItemBeanBy(DynaBean mDynaBean, String itemapp) {
		List<Map> listLinks = (List<Map>) mDynaBean.get("P_APPLINKS");
		for (Map map : listLinks) {
			DynaBean linkBean = new DynaBean();
			linkBean.setValues(map);
			if (linkBean.getStr("ITEMAPP", "").equals(itemapp)) {
				return linkBean;
			}
		}
		return null;
	}

	// 根据appid 和主表id 得到他的link拼接好的过滤条件
	public String getSqlWhereBy(String mainapp, String mainappid, String itemapp) throws SQLException, Exception {
		DynaBean dynaBean = findSysAppByCode(mainapp);
		if (dynaBean == null)
			return "";
		return getSqlWhereBy(dynaBean, mainappid, itemapp);
	}

	/**
	 * @param mDynaBean
	 *            主表bean
	 * @param mainappid
	 *            主表id
	 * @param itemapp
	 *            子表modelid
	 */
	// 过滤条件配置在主表的P_APPLINKS上，用主表这一条数据替换其中的占位符，最后把子表前缀去掉
	public String getSqlWhereBy(DynaBean mDynaBean, String mainappid, String itemapp) throws SQLException, Exception {
		StringBuffer sql = new StringBuffer(" ");
		// 主表里面的所有LINKS里面的关联里面得到关联子表要过滤的条件
		DynaBean linkBean = getLinkItemBeanBy(mDynaBean, itemapp);
		// 主表这一条数据
		DynaBean mDetailBean = findOneWithQuery(mDynaBean.getStr("MAINTABLE"), mainappid);
		// 得到要过滤的条件
		String linkFilter = "";
		if (linkBean != null) {
			linkFilter = linkBean.getStr("LINKFILTER", "");
		}
		// 把 :{字段} 换成主表数据对应的值
		String[] where = linkFilter.split(":\\{");
		for (String str : where) {
			if (str.indexOf("}") == -1) {// 没有占位符的部分去掉子表前缀后拼接
				sql.append(str.replaceAll(itemapp + "\\.", ""));
			} else {
				String str2[] = str.split("\\}");
				sql.append(mDetailBean.getStr(str2[0].toUpperCase(), ""));
				if (str2.length > 1) {
					sql.append(str2[1]);
				}
			}
		}
		// 追加子表应用自身的过滤条件
		DynaBean sysappBean = findSysAppByCode(itemapp);
		if (sysappBean != null && sysappBean.getStr("APPFILTER", "").length() != 0) {
			sql.append(sysappBean.getStr("APPFILTER", ""));
		}

		return sql.toString().replaceAll(itemapp + "\\.", "");
	}

	// 通过主表注册子表的过滤条件得到子表注册时的默认值
	public DynaBean getDefaultFieldValueByLinkFilter(String mainapp, String mainappid, String itemaid) throws SQLException, Exception {
		DynaBean mainappBean = findSysAppByCode(mainapp);
		DynaBean mDynaBean = getBeanByAppBeanMainId(mainappBean, mainappid);
		DynaBean linkBean = getLinkItemBeanBy(mainappBean, itemaid);
		DynaBean itemappBean = findSysAppByCode(linkBean.getStr("ITEMAPP"));
		List<Map> appfields = (List<Map>) itemappBean.get("P_APPFIELDS");
		return ServiceUtil.getDefaultFieldValueByLinkFilter(mDynaBean, itemaid, appfields, linkBean.getStr("LINKFILTER", ""));
	}

	/**
	 * 递归查询菜单
	 * 
	 */
	public List<Map> selectMenusByParentMenus(DynaBean paramBean, String pid, String menuid) {
		String strwhere = "";
		List<Map> listMap = null;
		// menuid可能为空的
		if (menuid.length() == 0) {
			strwhere = " and (PARENT is null or PARENT='')";
		} else if (menuid.length() > 0) {
			strwhere = " and PARENT ='" + menuid + "'";
		}
		if (pid.equals("SYSTEM")) {
			strwhere += " and PID in (select PID from SYS_PRODUCT where PID='" + pid + "' or ISOPEN='Y') ";
		} else {
			strwhere += " and PID='" + pid + "'";
		}
		// 按用户角色的菜单权限过滤
		Object userid = ((Map) paramBean.get("USERINFO", new HashMap())).get("USERCODE");
		if (userid != null) {
			strwhere += " and menuId in (select content from sys_roleauth where roleid in(select roleid from sys_roleuser s where s.userid='" + userid + "' and pid='" + pid + "') and sourceaid='SYSMENU' and authtype='MENU' and pid='" + pid + "')";
		}
		DynaBean dynadBean = new DynaBean("SYS_MENU", (" and ENABLE='Y'") + strwhere);
		dynadBean.setStr("ORDER", "SORT");
		dynadBean.setStr("SELECT", "*");
		listMap = baseDao.findWithQueryNoCacheMap(dynadBean);
		for (Map map : listMap) {
			if (map.get("HASCHILD") != null && map.get("HASCHILD").toString().equals("Y")) {
				map.put("P_CHILDMENUS", selectMenusByParentMenus(paramBean, pid, map.get("MENUID").toString()));
			}
		}
		return listMap;
	}

	/**
	 * 根据应用的MAINTABLE查询
	 */
	public String listJsonFromAppid(String appid) throws SQLException, Exception {
		DynaBean dynaBean = findSysAppByCode(appid);
		return listJsonFromTable(dynaBean.getStr("MAINTABLE"), dynaBean.getStr("WHERE"));
	}

	public String listJsonFromTable(String table, String query) {
		DynaBean dynaBean = new DynaBean(table, query);
		List<DynaBean> list = findWithQueryNoCache(dynaBean);
		return BeanUtils.listBeanToJson(list);
	}

	public String listJsonValueByDicId(String appid) {
		DynaBean dynaBean = new DynaBean("SYS_DICDETAIL", " and DICID='" + appid + "'");
		dynaBean.set("ORDER", "SORT");
		List<DynaBean> list = findWithQueryNoCache(dynaBean);
		return BeanUtils.listBeanToJson(list);
	}

	/**
	 * 如果缓存没有fields,就根据应用的MAINTABLE表定义生成field集合并插到SYS_APPFIELDS中
	 * 
	 * @param appid
	 * @return
	 */

	public List<DynaBean> findFieldsFromAppid(String appid) throws SQLException, Exception {
		DynaBean sysappBean = CacheUtil.getSysapp(baseDao.getReadCache(), appid, baseDao);
		List<DynaBean> sysappfieldsList = (List<DynaBean>) sysappBean.get("P_APPFIELDS");
		if (sysappfieldsList == null || sysappfieldsList.size() == 0) {
			return saveSysAppFieldsFromTableDef(appid);
		}
		return sysappfieldsList;
	}

	public List<Map> findButtonsFromAppid(String appid) throws SQLException, Exception {
		DynaBean sysappBean = CacheUtil.getSysapp(baseDao.getReadCache(), appid, baseDao);
		List<Map> sysappbuttonList = null;
		if (sysappBean == null) {
			List<DynaBean> list = baseDao.findWithQueryNoCache(new DynaBean("SYS_APP", "and APPID='" + appid + "'"));
			if (list.size() > 0) {
				List<DynaBean> buttonbeanList = ServiceUtil.getSysAppButtonsByTempletModel(list.get(0).getStr("APPID"));
				baseDao.insertBatList(buttonbeanList);
				try {
					CacheUtil.initSysapp(baseDao.getWriteCache(), list.get(0), baseDao, baseDao.getDataSource().getConnection());
					sysappBean = CacheUtil.getSysapp(baseDao.getReadCache(), appid, baseDao);
				} catch (SQLException e) {
					logger.error(e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					logger.error(e.getMessage());
					e.printStackTrace();
				}
			} else {
				return null;
			}
		} else {
			sysappbuttonList = (List<Map>) sysappBean.get("P_APPBUTTONS");
			if (sysappbuttonList.size() == 0) {
				List<DynaBean> buttonbeanList = ServiceUtil.getSysAppButtonsByTempletModel(sysappBean.getStr("APPID"));
				baseDao.insertBatList(buttonbeanList);
				try {
					CacheUtil.initSysapp(baseDao.getWriteCache(), sysappBean, baseDao, baseDao.getDataSource().getConnection());
					sysappBean = CacheUtil.getSysapp(baseDao.getReadCache(), appid, baseDao);
				} catch (SQLException e) {
					logger.error(e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					logger.error(e.getMessage());
					e.printStackTrace();
				}
				sysappbuttonList = (List<Map>) sysappBean.get("P_APPBUTTONS");
			}
		}
		return sysappbuttonList;
	}

	public ModelAndView listDelete(DynaBean paramBean) throws SQLException, Exception {
		DynaBean sysappBean = findSysAppByCode(paramBean.getStr("P_APPID"));
		ModelAndView view = new ModelAndView("/view");
		if (sysappBean != null) {
			String json = paramBean.getStr("P_JSON");
			JSONObject bean = JSONObject.parseObject(json).getJSONObject(sysappBean.getStr("APPID"));
			DynaBean sqlBean = new DynaBean(sysappBean.getStr("MAINTABLE"), " and ID in (" + bean.get("P_IDS").toString() + ")");
			view.addObject("P_STATUS", delete(sqlBean));
		} else {
			view.addObject("P_STATUS", "-1");
		}
		return view;
	}

	public ModelAndView showMenus(DynaBean paramBean) throws SQLException, Exception {
		ModelAndView view = new ModelAndView("/view");
		DynaBean sysapp = findSysAppByCode(paramBean.getStr("P_APPID"));
		if (sysapp == null)
			return view;
		view.addObject("P_MENUS", selectMenusByParentMenus(paramBean, paramBean.getStr("P_PID", ""), paramBean.getStr("P_MENUID", "")));
		return view;
	}

	public ModelAndView cardSave(DynaBean paramBean) throws SQLException, Exception {
		DynaBean sysappBean = findSysAppByCode(paramBean.getStr("P_APPID"));
		ModelAndView view = new ModelAndView("/view");
		String json = paramBean.getStr("P_JSON");
		JSONObject bean = JSONObject.parseObject(json).getJSONObject(sysappBean.getStr("APPID"));
		// 做了jsontobean 所以表名要从MAINTABLE里面拼接
		DynaBean saveBean = BeanUtils.jsonToDynaBean(bean);
		saveBean.setStr("TABLE_CODE", sysappBean.getStr("MAINTABLE", ""));
		BeanUtils.setDefaultValueByAppFieldSetting(sysappBean, saveBean, false);
		if (saveBean.getStr("ID", "").length() == 0) {
			// 添加默认PID ,取当前menu的PID
			if (saveBean.getStr("PID", "").length() == 0) {
				DynaBean sysmenu = findSysMenuByMenuid(paramBean.getStr("P_MENUID"));
				saveBean.set("PID", sysmenu.getStr("PID"));
			}
			insertOne(saveBean);
		} else {
			saveBean.set("WHERE", " and ID='" + saveBean.getStr("ID") + "'");
			updateOne(saveBean);
		}
		view.addObject("P_APP", sysappBean.getValues());
		view.addObject("P_CARDVALUE", saveBean.getValues());
		return view;
	}

	/**
	 * 列表初始化
	 */
	public ModelAndView listView(DynaBean paramBean) throws SQLException, Exception {
		ModelAndView view = new ModelAndView("/view");
		DynaBean sysappBean = findSysAppByCode(paramBean.getStr("P_APPID"));
		if (sysappBean == null)
			return view;
		DynaBean bean = new DynaBean(sysappBean.getStr("MAINTABLE", ""));
		String APPID = sysappBean.getStr("APPID");
		String query = "";
		// 应用的filter条件，是默认的条件
		String appfilter = sysappBean.getStr("APPFILTER", "");
		query = appfilter;
		if (paramBean.getStr("P_LISTFILTER", "").length() != 0) {
			query += PageUtil.getPageFilterSql(sysappBean, paramBean.getStr("P_LISTFILTER"));
		}
		DynaBean mainappbean = findSysMenuByMenuid(paramBean.getStr("P_MENUID"));
		if (paramBean.getStr("MAINAPP", "").length() != 0 && paramBean.getStr("MAINAPPID", "").length() != 0) {
			query += getSqlWhereBy(paramBean.getStr("MAINAPP"), paramBean.getStr("MAINAPPID"), APPID);
		} else if (mainappbean.getStr("APPFILTER", "").length() != 0) {
			// 追加菜单的过滤条件
			query += " " + mainappbean.getStr("APPFILTER");
		}

		// 如果传递新的过滤条件，那么就过滤
		String appfilter_temp = "";
		if ((appfilter_temp = paramBean.getStr("P_APPFILTER", "")).length() > 0) {
			appfilter_temp = appfilter_temp.replaceAll(":‘", "'").replaceAll(":\\{PID}", mainappbean.getStr("PID"));
			query += appfilter_temp;
		}

		if (query.length() > 0)
			bean.setStr("WHERE", query);
		bean.setInt("P_COUNT", paramBean.getInt("P_COUNT", 1));
		bean.setInt("P_SIZE", sysappBean.getInt("PAGESIZE", 15));
		bean.setStr("ORDER", sysappBean.getStr("SORTBY", "ID"));
		view.addObject("P_LISTVALUE", baseDao.findWithQueryMap(bean));
		view.addObject("P_A_COUNT", findCountWithQuery(bean));
		view.addObject("P_COUNT", paramBean.getInt("P_COUNT", 1));
		view.addObject("P_SIZE", sysappBean.getInt("PAGESIZE", 15));
		view.addObject("P_APP", sysappBean.getValues());
		return view;
	}

	/**
	 * 创建卡片初始化
	 */
	public ModelAndView cardAdd(DynaBean paramBean) throws SQLException, Exception {
		ModelAndView view = new ModelAndView("/view");
		DynaBean sysappBean = findSysAppByCode(paramBean.getStr("P_APPID"));
		if (sysappBean == null) {
			return view;
		}
		String APPID = sysappBean.getStr("APPID");
		view.addObject("P_APP", sysappBean.getValues());
		DynaBean main = new DynaBean();
		if (paramBean.getStr("ID", "").length() != 0) {
			// 原来的记录进行修改
			view.addObject("P_CARDVALUE", findOneMapWithQuery(sysappBean.getStr("MAINTABLE"), paramBean.getStr("ID", "")));
		} else if (paramBean.getStr("MAINAPP", "").length() != 0 && paramBean.getStr("MAINAPPID", "").length() != 0) {
			// 获取LINK的默认值
			main = getDefaultFieldValueByLinkFilter(paramBean.getStr("MAINAPP"), paramBean.getStr("MAINAPPID"), APPID);
			view.addObject("P_CARDVALUE", main.getValues());
		}
		BeanUtils.setDefaultValueByAppFieldSetting(sysappBean, main, true);
		return view;
	}

	/**
	 * 得到信息
	 */
	public ModelAndView viewOne(DynaBean paramBean) throws SQLException, Exception {
		ModelAndView view = new ModelAndView("/view");
		DynaBean sysappBean = findSysAppByCode(paramBean.getStr("P_APPID"));
		if (sysappBean == null) {
			return view;
		}
		String APPID = sysappBean.getStr("APPID");
		view.addObject("P_APP", sysappBean.getValues());
		if (paramBean.getStr("ID", "").length() != 0) {
			view.addObject("P_CARDVALUE", findOneMapWithQuery(sysappBean.getStr("MAINTABLE"), paramBean.getStr("ID", "")));
		} else if (paramBean.getStr("MAINAPP", "").length() != 0 && paramBean.getStr("MAINAPPID", "").length() != 0) {
			DynaBean main = getDefaultFieldValueByLinkFilter(paramBean.getStr("MAINAPP"), paramBean.getStr("MAINAPPID"), APPID);
			view.addObject("P_CARDVALUE", main.getValues());
		}
		return view;
	}

	public void clearCache() {
		CacheUtil.clearCache(baseDao);
	}

	public DynaBean getUserBeanByToken(String token) {

		List<DynaBean> beanList = findWithQueryNoCache(new DynaBean("D_USER", " and code in (select userid from SYS_PRODUCTUSER where token ='" + token + "')"));
		if (beanList.size() > 0) {
			DynaBean userbeanDynaBean = beanList.get(0);
			if (userbeanDynaBean.getStr("ACCOUNTID", "").length() == 0) {
				return userbeanDynaBean;
			}
			List<DynaBean> accountList = findWithQueryNoCache(new DynaBean("C_ACCOUNT", "and ACCOUNTID='" + userbeanDynaBean.getStr("ACCOUNTID") + "'"));
			if (accountList.size() > 0) {
				userbeanDynaBean.set("CACCOUNT", accountList.get(0));
			}
			return userbeanDynaBean;
		}
		return null;

	}
}
