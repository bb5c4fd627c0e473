/*
 * Serves a metadata-driven web application through one BaseDao. Application definitions (SYS_APP
 * rows with their P_APPFIELDS, P_APPBUTTONS and P_APPLINKS lists) come from the DAO's cache, as do
 * menus, interfaces and users, and the results become ModelAndView objects, maps or JSON text.
 * Many lookups and DAO wrappers have two overloads: one takes a leading key that is passed to the
 * DAO and to getDataSource(key), and one calls the DAO methods without a key. findSysAppByCode is
 * the hub. On a cache miss it loads SYS_APP, generates field rows and template buttons, rebuilds
 * the cache entry and reads it back, and the list, card, delete, menu and link-filter methods all
 * go through it. Link filters stored on a master application are expanded against one master row
 * to produce WHERE text for a child application.
 */
package cn.torlezo.service;

import cn.torlezo.controllor.RequestModel;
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
import java.util.Arrays;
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

/**
 * Every public method reaches storage through baseDao. Application definitions are read from the
 * DAO's read cache with CacheUtil and rebuilt into its write cache, so the service holds no state
 * beyond the logger and the DAO.
 */
public class BaseService {
    private static Logger logger = Logger.getLogger(BaseService.class);
    /*
     * 数据库数据获取接口
     * */
    @Resource(name = "baseDao")
    private BaseDao baseDao;


    public BaseDao getBaseDao() {
        return baseDao;
    }

    public void setBaseDao(BaseDao baseDao) {
        this.baseDao = baseDao;
    }

    /*
     * 提供给外部的获取数据方法，得到的数据集封装到RequestModel里面
     * @return RequestModel实例，找不到接口时返回null
     * */

    public RequestModel getRequestModel(String pid, String aid, String actCode,
                                        DynaBean paramBean) throws Exception {

        //获取产品信息
        DynaBean productBean = CacheUtil.getDynaBeanLocKeyTypeCache(baseDao.getReadCache(), "SYSPRODUCT", pid);
        //获取接口信息
        List<DynaBean> interfaceList = baseDao.findWithQueryNoCache("",
                new DynaBean("SYS_INTERFACE", " and REQTYPE=? and PID=? and REQURL=?")
                        .set("P_ARGS", new Object[]{actCode, pid, aid}));
        // The interface row is matched on three columns at once: REQTYPE against actCode, PID
        // against pid and REQURL against aid. Only the first match is used. When nothing matches,
        // null is returned, even though the product lookup above has already run.
        if (interfaceList.size() != 0) {
            DynaBean interfaceBean = interfaceList.get(0);

            //获取接口对应的应用
            DynaBean appBean = CacheUtil.getSysapp(baseDao.getReadCache(), interfaceBean.getStr("APPID"), baseDao);

            // DATA carries the request parameters as a JSON array. When DATA is absent the text
            // [{}] is parsed instead, which gives a one-element array holding an empty object.
            JSONArray paramJson = JSONArray.parseArray(paramBean.getStr("DATA", "[{}]"));
            // Parameter definitions are tied to the matched interface through its IMPLID and are
            // limited to the same product.
            List<DynaBean> paramList = baseDao.findWithQueryNoCache("",
                    new DynaBean("SYS_INTERFACEPARAM", "and IMPLID=? and PID=?")
                            .set("P_ARGS", new Object[]{interfaceBean.getStr("IMPLID"), pid}));
            // The product, app, interface, parameter rows and parsed JSON are bundled into one
            // RequestModel, together with the raw paramBean and this service.
            RequestModel rm = new RequestModel(null, null, paramBean, productBean,
                    appBean, interfaceBean, paramList, paramJson, this);
            return rm;
        }
        return null;
    }

    public ModelAndView doAppAction1(HttpServletRequest request, HttpServletResponse response,
                                     DynaBean paramBean) {
        // All three arguments are ignored; the result is an empty model for the /view view.
        ModelAndView view = new ModelAndView("/view");
        return view;
    }

    public Object getUserInfo(BaseDao dao, DynaBean productBean, DynaBean paramBean) throws SQLException, Exception {
        // userBean only carries LISTDETAIL for ApiUtil.detailList. It holds three detail requests,
        // for SYSCOMPANY, SYSPERSON and SYSROLE, each asking for page 1 with page size 1.
        DynaBean userBean = new DynaBean("");
        userBean.setStr("LISTDETAIL", "[{'AID':'SYSCOMPANY','PAGESIZE':'1','PAGENUM':'1'}" +
                ",{'AID':'SYSPERSON','PAGESIZE':'1','PAGENUM':'1'}" +
                ",{'AID':'SYSROLE','PAGESIZE':'1','PAGENUM':'1'}]");
        DynaBean appBean = CacheUtil.getSysapp(dao.getReadCache(), "SYSUSER", dao);
        // The user is found through SYS_SESSION: it is the SYS_USER row whose USERCODE equals the
        // USERID of a session holding the bound TOKEN. The dao argument is used here rather than
        // baseDao.
        List<Map> userMap = dao.findWithQueryMap("",
                new DynaBean("SYS_USER", "AND USERCODE in (select USERID from SYS_SESSION where TOKEN=?)")
                        .set("P_ARGS", new Object[]{paramBean.getStr("TOKEN")}));
        // With no matching session the result is null. Otherwise the first user map is passed to
        // detailList along with the SYSUSER app definition, and that same map is then returned.
        if (userMap.size() != 0) {
            ApiUtil.detailList(this, productBean, appBean, userBean, userMap.get(0));
            return userMap.get(0);
        }
        return null;
    }

    public Object exportExcel(HttpServletRequest request, HttpServletResponse response,
                              DynaBean paramBean) throws SQLException, Exception {
        // The AID app definition supplies the main table, the sort order and the field list whose
        // names become column headers.
        DynaBean dynaBean = CacheUtil.getSysapp(baseDao.getReadCache(), paramBean.getStr("AID"), baseDao);
        String tableName = dynaBean.get("MAINTABLE").toString();
        Map map = new HashMap();
        List<Map> list = (List<Map>) dynaBean.get("P_APPFIELDS");
        // lh maps FIELDCODE to FIELDNAME in P_APPFIELDS order, and LinkedHashMap keeps that order
        // for the sheet columns. The ID field is skipped, so a field list of ID, NAME, AGE yields
        // the two columns NAME and AGE.
        LinkedHashMap<String, String> lh = new LinkedHashMap<>();
        for (Map maps : list) {
            if ("ID".equals(maps.get("FIELDCODE").toString())) {
                continue;
            }
            lh.put(maps.get("FIELDCODE").toString(), maps.get("FIELDNAME").toString());
        }
        List<DynaBean> dataList = null;
        // When SQLKEY is given, it is JSON holding KEY and VALUE. KEY selects SYS_SQLEXECUTE rows
        // by SQLKEY, and VALUE is an array of PARAMKEY and PARAMVALUE pairs that supply named
        // parameters for each row's SQLVALUE.
        if (paramBean.getStr("SQLKEY", "").length() != 0) {
            String sqlKey = paramBean.getStr("SQLKEY");
            JSONObject jsonSql = JSONObject.parseObject(sqlKey);
            List<DynaBean> sqlList = findWithQueryNoCache(paramBean.getStr("KEY", ""),
                    new DynaBean("SYS_SQLEXECUTE", " and SQLKEY=?").set("P_ARGS", new Object[]{jsonSql.getString("KEY")}));
            // dataList is reassigned for each matching SQL row. With several rows only the last
            // row's result reaches the sheet; with none, dataList stays null.
            for (DynaBean sqlBean : sqlList) {
                String sql = sqlBean.getStr("SQLVALUE", "");
                JSONArray jsonArray = jsonSql.getJSONArray("VALUE");
                // The parameter map is rebuilt for each row from the same VALUE array. A repeated
                // PARAMKEY keeps its last PARAMVALUE.
                Map<String, Object> values = new HashMap<String, Object>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject sqlobj = jsonArray.getJSONObject(i);
                    values.put(sqlobj.getString("PARAMKEY"), sqlobj.getString("PARAMVALUE"));

                }
                // The SQL row itself becomes the query bean: its SQL text, parameters and
                // TABLE_CODE are set on it before it is passed to the DAO under the request's KEY.
                sqlBean.setStr("SQL", sql);
                ApiUtil.setSqlParams(sqlBean, values);
                sqlBean.setStr("TABLE_CODE", "SYS_SQLEXECUTE");
                dataList = baseDao.findWithQueryNoCache(paramBean.getStr("KEY", ""), sqlBean);
            }
        } else {
            // Without SQLKEY, the main table is queried with the caller's WHERE text prefixed by
            // AND and with the app's SORT, which defaults to empty.
            dataList = baseDao.findWithQueryNoCache(paramBean.getStr("KEY", ""),
                    new DynaBean(tableName, "AND " + paramBean.getStr("WHERE"), dynaBean.getStr("SORT", "")));
        }
        // The rows, the header map and the response all go to ExcelUtil. The returned map carries
        // only a status, not the data.
        ExcelUtil.listToExcel(dataList, lh, "sheet", response, dynaBean, paramBean.getStr("KEY"));
        // The status entries are added only after the export call returns; a failure earlier
        // propagates as an exception instead of producing this map.
        map.put("message", "成功");
        map.put("succes", true);
        return map;
    }

    public Object importExcel(HttpServletRequest request, HttpServletResponse response,
                              DynaBean paramBean) throws SQLException, Exception {
        InputStream inputStream = null;
        List<DynaBean> dynaBeanList = null;
        // 解析器解析request的上下文
        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(request.getSession().getServletContext());
        // Only multipart requests are processed. Any other request returns null without touching
        // the database.
        if (multipartResolver.isMultipart(request)) {
            DynaBean dynaBean = CacheUtil.getSysapp(baseDao.getReadCache(), paramBean.getStr("AID"), baseDao);
            List<Map> list = (List<Map>) dynaBean.get("P_APPFIELDS");
            LinkedHashMap<String, String> enMap = new LinkedHashMap<>();
            // 默认以ID作为唯一性字段
            String[] uniqueFields = {"ID"};
            // 定义导入字段类型
            Map typeMap = new HashMap();
            // Two lookups are built from the field list. enMap maps the column heading FIELDNAME
            // back to FIELDCODE, which is the reverse of export. typeMap marks a field str when
            // its DBTYPE is STR and num for any other DBTYPE.
            for (Map maps : list) {
                enMap.put(maps.get("FIELDNAME").toString(), maps.get("FIELDCODE").toString());
                if (maps.get("DBTYPE").equals("STR")) {
                    typeMap.put(maps.get("FIELDCODE"), "str");
                } else {
                    typeMap.put(maps.get("FIELDCODE"), "num");
                }
            }
            // 获得迭代器
            MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
            Iterator<String> iter = multiRequest.getFileNames();
            // Each uploaded file is parsed and batch-inserted into MAINTABLE separately. The
            // method returns the list from the last file, or null when the request carries no
            // files.
            while (iter.hasNext()) {
                // 遍历每一个文件
                MultipartFile file = multiRequest.getFile(iter.next());
                String tableName = dynaBean.get("MAINTABLE").toString();
                dynaBeanList = ExcelUtil.excelToList(paramBean, baseDao, file, tableName, typeMap, enMap);
                // TABLE_CODE is set on every parsed row, so insertBatList writes each row to the
                // app's main table.
                for (DynaBean bean : dynaBeanList) {
                    bean.set("TABLE_CODE", tableName);
                }
                baseDao.insertBatList(paramBean.getStr("KEY", ""), dynaBeanList);
            }
            return dynaBeanList;
        }
        return dynaBeanList;

    }

    /**
     * The key-first wrappers below pass key unchanged to the matching BaseDao method. Only the
     * lookups by id upper-case the table name first.
     */
    public List<DynaBean> findWithQueryNoCache(String key, DynaBean dynaBean) throws Exception {
        return baseDao.findWithQueryNoCache(key, dynaBean);
    }

    /**
     * 查询单条数据
     */
    public DynaBean findOneWithQuery(String key, String maintable, String id) throws Exception {
        // Upper-casing means MAINTABLE may be given in any case; sys_menu, for example, becomes
        // SYS_MENU.
        return baseDao.findOneWithQuery(key, maintable.toUpperCase(), id);
    }

    public Map findOneMapWithQuery(String key, String maintable, String id)
            throws Exception {
        return baseDao.findOneWithQueryMap(key, maintable.toUpperCase(), id);
    }

    /**
     * 查询dynaBean条件下有多少条
     */
    public long findCountWithQuery(String key, DynaBean dynaBean)
            throws Exception {
        return baseDao.findCountWithQuery(key, dynaBean);
    }

    public long insertList(String key, List<DynaBean> beanList) throws Exception {
        return baseDao.insertList(key, beanList);
    }
    public long insertBatList(String key, List<DynaBean> beanList) throws Exception {
        return baseDao.insertBatList(key, beanList);
    }

    public long insertOne(String key, DynaBean dynaBean) throws Exception {
        return baseDao.insertOne(key, dynaBean);
    }

    public long insertOne(String key, DynaBean dynaBean, DynaBean tableDef) throws Exception {
        return baseDao.insertOne(key, dynaBean, tableDef);
    }

    public long updateBatList(String key, List<DynaBean> beanList, DynaBean tableDef) throws Exception{
        return baseDao.updateBatList(key, beanList, tableDef);
    }
    public long updateList(String key, List<DynaBean> beanList) throws Exception {
        return baseDao.updateList(key, beanList);
    }

    public long updateOne(String key, DynaBean dynaBean, DynaBean tableDef) throws Exception {
        return baseDao.updateOne(key, dynaBean, tableDef);
    }

    public long updateOne(String key, DynaBean dynaBean) throws Exception {
        return baseDao.updateOne(key, dynaBean);
    }

    public long delete(String key, DynaBean dynaBean) throws Exception {
        return baseDao.delete(key, dynaBean);
    }

    public long delete(String key, DynaBean dynaBean, DynaBean tableDef) throws Exception {
        return baseDao.delete(key, dynaBean, tableDef);
    }


    /**
     *通过appid查询sys_app
     */
    public DynaBean findSysAppByCode(String key, String appCode) throws SQLException, Exception {
        // A null code returns null before any cache or database access.
        if (appCode == null) {
            return null;
        }
        // The cache is checked first. SYS_APP is queried only on a miss, and a code that SYS_APP
        // does not hold returns null.
        DynaBean appBean = CacheUtil.getSysapp(baseDao.getReadCache(), appCode, baseDao);
        if (appBean == null) {
            List<DynaBean> appBeanList = baseDao.findWithQueryNoCache("",
                    new DynaBean("SYS_APP", "and APPID=?").set("P_ARGS", new Object[]{appCode}));
            if (appBeanList.size() > 0) {
                // Fields and buttons are generated before initSysapp so the rebuilt cache entry
                // can include them. The connection comes from getDataSource(key), and any failure
                // is printed and rethrown.
                try {
                    // In this keyed overload, saveSysAppFieldsFromTableDef deletes and regenerates
                    // the SYS_APPFIELDS rows. findButtonsFromAppid, still seeing a cache miss,
                    // inserts template buttons and runs initSysapp once itself.
                    saveSysAppFieldsFromTableDef(key, appBeanList.get(0));
                    findButtonsFromAppid(key, appCode);
                    CacheUtil.initSysapp(baseDao.getWriteCache(), appBeanList.get(0), baseDao, baseDao.getDataSource(key).getConnection());
                    appBean = CacheUtil.getSysapp(baseDao.getReadCache(), appCode, baseDao);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            } else {
                return null;
            }

        }
        // Even a cached entry may lack fields or buttons. An empty or missing list is filled in on
        // the returned bean, with field rows converted through getValues so that P_APPFIELDS stays
        // a list of maps.
        List<Map> fieldList = (List<Map>) appBean.get("P_APPFIELDS");
        if (fieldList == null || fieldList.size() == 0) {
            List<Map> mList = new ArrayList<Map>();
            List<DynaBean> ssList = saveSysAppFieldsFromTableDef(key, appBean);
            for (DynaBean s : ssList) {
                mList.add(s.getValues());
            }
            appBean.set("P_APPFIELDS", mList);
        }
        List<Map> btnList = (List<Map>) appBean.get("P_APPBUTTONS");
        if (btnList == null || btnList.size() == 0) {
            List<Map> mList = findButtonsFromAppid(key, appCode);
            appBean.set("P_APPBUTTONS", mList);
        }
        return appBean;
    }

    /**
     * Behaves like findSysAppByCode, except that a cache miss returns null instead of loading
     * SYS_APP. Missing fields or buttons are still generated, which may write to the database.
     */
    public DynaBean findCachedSysAppByCode(String key, String appCode) throws SQLException, Exception {
        if (appCode == null) {
            return null;
        }
        DynaBean appBean = CacheUtil.getSysapp(baseDao.getReadCache(), appCode, baseDao);
        if (appBean == null) {
            return null;
        }
        List<Map> fieldList = (List<Map>) appBean.get("P_APPFIELDS");
        if (fieldList == null || fieldList.size() == 0) {
            List<DynaBean> dyList = saveSysAppFieldsFromTableDef(key, appBean);
            List<Map> mapList = new ArrayList<Map>();
            for (DynaBean dy : dyList) {
                mapList.add(dy.getValues());
            }
            appBean.set("P_APPFIELDS", mapList);
        }
        List<Map> btnList = (List<Map>) appBean.get("P_APPBUTTONS");
        if (btnList == null || btnList.size() == 0) {
            List<Map> mapList = findButtonsFromAppid(key, appCode);
            appBean.set("P_APPBUTTONS", mapList);
        }
        return appBean;
    }

    public DynaBean findSysMenuByMenuid(String key, String menuId) throws Exception {
        if (menuId == null) {
            return null;
        }
        // Menus are read directly from SYS_MENU with the id bound as a parameter. The first
        // matching row is returned; the result is null when there is none or when menuId is null.
        List<DynaBean> menuList = findWithQueryNoCache(key,
                new DynaBean("SYS_MENU", " and MENUID=?").set("P_ARGS", new Object[]{menuId}));
        if (menuList.size() > 0) {
            return menuList.get(0);
        } else {
            return null;
        }
    }

    public List<DynaBean> findSysAppLinksByMainAppId(String key, String appCode, String pId) throws SQLException, Exception {
        // Only ITEMAPP is selected. Each child code is resolved from the cache alone, with no
        // SYS_APP fallback, and pId is not used.
        DynaBean linkappBean = new DynaBean("SYS_APPLINKS", "and MAINAPP='" + appCode + "'");
        linkappBean.setStr("SELECT", "ITEMAPP");
        List<Map> mapList = baseDao.findWithQueryNoCacheMap(key, linkappBean);
        List<DynaBean> applinksList = new ArrayList<DynaBean>();
        for (Map map : mapList) {
            DynaBean appBean = CacheUtil.getSysapp(baseDao.getReadCache(), map.get("ITEMAPP").toString(), baseDao);
            applinksList.add(appBean);
        }
        return applinksList;
    }

    /**
     * The app is resolved first. On a cache miss that step already regenerates the fields once,
     * and the call on the returned bean regenerates them again.
     */
    public List<DynaBean> saveSysAppFieldsFromTableDef(String key, String appCode) throws SQLException, Exception {
        return saveSysAppFieldsFromTableDef(key, findSysAppByCode(key, appCode));
    }

    public List<DynaBean> saveSysAppFieldsFromTableDef(String key, DynaBean appBean) throws Exception {
        // The table definition of MAINTABLE is read first, because ServiceUtil builds the field
        // rows from both the app bean and that definition.
        DynaBean defBean = baseDao.getTableDef(key, appBean.getStr("MAINTABLE"));
        // Existing field rows for the app are counted and, if there are any, deleted. Each call
        // therefore replaces the app's SYS_APPFIELDS with a fresh set, whereas the unkeyed
        // overload keeps existing rows.
        long havnum = findCountWithQuery(key, new DynaBean("SYS_APPFIELDS", " and APPID='"
                + appBean.getStr("APPID") + "'"));
        if (havnum != 0) {
            delete(key, new DynaBean("SYS_APPFIELDS", " and APPID='"
                    + appBean.getStr("APPID") + "'"));
        }
        // Only a non-empty list is batch-inserted, but the generated list is returned either way.
        // If ServiceUtil produces no rows, the app is left with no field rows after the delete.
        List<DynaBean> saveList = ServiceUtil.getFieldBeanByAppBean(appBean, defBean);
        if (saveList.size() > 0) {
            insertBatList(key, saveList);
        }

        return saveList;
    }

    /*
     * 通过应用编码和内容ID获取对应数据库的一行或则一个表对象
     * */
    public DynaBean getBeanByAppIdBeanId(String key, String mainApp, String mainId) throws SQLException, Exception {
        // Resolves the app, loading it into the cache if needed, then reads the row with id mainId
        // from its MAINTABLE.
        DynaBean mainAppBean = findSysAppByCode(key, mainApp);
        return findOneWithQuery(key,
                mainAppBean.getStr("MAINTABLE"), mainId);
    }

    /**
     * Performs the same row lookup when the caller already holds the app definition, so no app
     * lookup is repeated.
     */
    public DynaBean getBeanByAppBeanMainId(String key, DynaBean mainAppBean, String mainId) throws Exception {
        return findOneWithQuery(key,
                mainAppBean.getStr("MAINTABLE"), mainId);
    }

    /*
     * 在主应用的P_APPLINKS中查找子应用对应的关联配置
     * mainAppBean 主应用对象
     * itemAppId 子应用Id
     * 返回子应用的关联对象，找不到时返回null
     * */
    // 根据主表bean 和子表 得到拼接前的过滤条件
    public DynaBean getLinkItemBeanBy(DynaBean mainAppBean, String itemAppId) {
        // Links are stored on the app as plain maps. Each is wrapped in a DynaBean so its ITEMAPP
        // can be compared, and the first link whose ITEMAPP equals itemAppId is returned.
        List<Map> linkAppList = (List<Map>) mainAppBean.get("P_APPLINKS");
        for (Map linkMap : linkAppList) {
            DynaBean linkBean = new DynaBean();
            linkBean.setValues(linkMap);
            if (linkBean.getStr("ITEMAPP", "").equals(itemAppId)) {
                return linkBean;
            }
        }
        return null;
    }


    /*
     * 用主应用mainId对应的数据替换关联配置LINKFILTER中的:{字段}，并加入子应用的过滤条件，返回条件语句
     */
    public String getSqlWhereBy(String key, String mainApp, String mainId, String itemAppId) throws SQLException, Exception {
        // An unknown master app yields an empty condition rather than an error.
        DynaBean mainAppBean = findSysAppByCode(key, mainApp);
        if (mainAppBean == null) {
            return "";
        }
        return getSqlWhereBy(key, mainAppBean, mainId, itemAppId);
    }

    public String getSqlWhereBy(String key, DynaBean mainAppBean, String mainId, String itemAppId) throws SQLException, Exception {
        // The buffer starts with a space so the expanded filter stays separated from any WHERE
        // text it is appended to.
        StringBuffer sqlSb = new StringBuffer(" ");
        DynaBean linkBean = getLinkItemBeanBy(mainAppBean, itemAppId);

        // Placeholder values are taken from this master row, fetched by mainId from the master's
        // MAINTABLE.
        DynaBean parentBean = findOneWithQuery(key,
                mainAppBean.getStr("MAINTABLE"), mainId);
        String filter = "";
        if (linkBean != null) {
            filter = linkBean.getStr("LINKFILTER", "");
        }
        // Take itemAppId ITEM and LINKFILTER and ITEM.PID=':{ID}'. Splitting on :{ gives the
        // pieces and ITEM.PID=' and ID}'. The first piece has no closing brace, so only its ITEM.
        // prefix is removed. The second splits on } into ID and a quote, so the master row's ID
        // value, say 42, is appended and then the quote, giving and PID='42'.
        String[] where = filter.split(":\\{");

        for (String str : where) {
            if (str.indexOf("}") == -1) {
                sqlSb.append(str.replaceAll(itemAppId + "\\.", ""));
            } else {
                // The field name is upper-cased before lookup, and a missing value becomes empty
                // text. Text after the first } in a piece is kept, and a piece ending in } adds
                // nothing after the value.
                String[] parts = str.split("\\}");
                sqlSb.append(parentBean.getStr(parts[0].toUpperCase(), ""));
                if (parts.length > 1) {
                    sqlSb.append(parts[1]);
                }
            }
        }
        //加入子应用的过滤条件
        DynaBean itemAppBean = findSysAppByCode(key, itemAppId);
        // The child app's own APPFILTER is appended after the link condition. Looking up the child
        // may load it into the cache.
        if (itemAppBean != null && itemAppBean.getStr("APPFILTER", "").length() != 0) {
            sqlSb.append(itemAppBean.getStr("APPFILTER", ""));
        }
        // The final replaceAll strips the child prefix again, now also from the appended
        // APPFILTER. itemAppId is used as a regular expression both here and in the loop.
        return sqlSb.toString().replaceAll(itemAppId + "\\.", "");
    }

    //通过linkfilter得到子数据的默认值
    public DynaBean getDefaultFieldValueByLinkFilter(String key, String mainApp, String mainId, String itemAppId)
            throws SQLException, Exception {
        DynaBean mainAppBean = findSysAppByCode(key, mainApp);
        DynaBean dataBean = getBeanByAppBeanMainId(key, mainAppBean, mainId);
        DynaBean linkBean = getLinkItemBeanBy(mainAppBean, itemAppId);
        // When the master has no link to this child, an empty bean is returned, so callers get no
        // defaults rather than null.
        if (linkBean == null) {
            return new DynaBean();
        }
        // The child app is looked up by the link's ITEMAPP, which equals itemAppId because
        // getLinkItemBeanBy matched on it.
        DynaBean childAppBean = findSysAppByCode(key, linkBean.getStr("ITEMAPP"));
        List<Map> fieldsList = (List<Map>) childAppBean.get("P_APPFIELDS");

        // ServiceUtil derives the child's default values from the master row, the child's field
        // maps and the raw LINKFILTER.
        return ServiceUtil.getDefaultFieldValueByLinkFilter(dataBean, itemAppId, fieldsList, linkBean.getStr("LINKFILTER", ""));
    }

    public List<Map> selectMenusByParentMenus(String key, DynaBean paramBean, String pId, String parentMenuCode) throws Exception {
        String sqlwhere = "";
        List<Object> args = new ArrayList<Object>();
        // An empty parentMenuCode selects the root menus, whose PARENT is null or empty. Otherwise
        // the children of that code are selected, with the code bound as a parameter.
        if (parentMenuCode.length() == 0) {
            sqlwhere = " and (PARENT is null or PARENT='')";
        } else if (parentMenuCode.length() > 0) {
            sqlwhere = " and PARENT =?";
            args.add(parentMenuCode);
        }
        // For product SYSTEM, the menus of SYSTEM and of every product with ISOPEN=Y are included;
        // the literal written here can only be SYSTEM. Any other product matches its own PID,
        // bound as a parameter.
        if (pId.equals("SYSTEM")) {
            sqlwhere += " and PID in (select PID from SYS_PRODUCT where PID='" + pId + "' or ISOPEN='Y') ";
        } else {
            sqlwhere += " and PID=?";
            args.add(pId);
        }
        // USERINFO defaults to an empty map, so without a USERCODE no role filter applies. With a
        // USERCODE, only menus granted as MENU content on SYSMENU to one of the user's roles in
        // this product remain.
        Object userid = ((Map) paramBean.get("USERINFO", new HashMap())).get("USERCODE");
        if (userid != null) {
            sqlwhere += " and menuId in (select content from sys_roleauth " +
                    "where roleid in(select roleid from sys_roleuser s where s.userid=? " +
                    "and pid=?) and sourceaid='SYSMENU' and authtype='MENU' and pid=?)";
            // args must follow placeholder order: the parent code if any, the product id if it is
            // not SYSTEM, then the user id and the product id twice for the role subquery. For a
            // child of M1 in product P1 with user U, args are M1, P1, U, P1, P1.
            args.addAll(Arrays.asList(userid, pId, pId));
        }

        // Only enabled menus are read, ordered by SORT, through the key's data source.
        DynaBean menuBean = new DynaBean("SYS_MENU", " and ENABLE='Y'" + sqlwhere);
        menuBean.setStr("ORDER", "SORT");
        menuBean.setStr("SELECT", "*");
        menuBean.set("P_ARGS", args.toArray());
        List<Map> menuList = baseDao.findWithQueryNoCacheMap(key, menuBean);
        // Each menu flagged HASCHILD=Y gets its children in P_CHILDMENUS by a recursive call with
        // its MENUID as parent. The result is a tree built with one query per expanded menu, and
        // the same role filter applies at every level.
        for (Map map : menuList) {
            if (map.get("HASCHILD") != null && map.get("HASCHILD").toString().equals("Y")) {
                map.put("P_CHILDMENUS", selectMenusByParentMenus(key, paramBean, pId, map.get("MENUID").toString()));
            }
        }
        return menuList;
    }

    /*
     * 通过应用ID AID获数据的json
     * */
    public String listJsonFromAppid(String key, String appId) throws SQLException, Exception {
        // The app's MAINTABLE and its WHERE attribute form the query, and the whole result is
        // serialised to JSON text.
        DynaBean appBean = findSysAppByCode(key, appId);
        return listJsonFromTable(key, appBean.getStr("MAINTABLE"), appBean.getStr("WHERE"));
    }

    /*
     * 通过表名称keyWhere查询数据对象json字符串
     * */
    public String listJsonFromTable(String key, String tableName, String keyWhere) throws Exception {
        DynaBean dynaBean = new DynaBean(tableName, keyWhere);
        List<DynaBean> list = findWithQueryNoCache(key,dynaBean);
        return BeanUtils.listBeanToJson(list);
    }

    /*
     * 通过SYS_DICDETAIL的DICID获取字典选项的数据列表json字符串
     * */
    public String listJsonValueByDicId(String appId) throws Exception {
        // The argument is matched against DICID. Entries are sorted by SORT and read with the
        // empty key.
        DynaBean dynaBean = new DynaBean("SYS_DICDETAIL", " and DICID='" + appId + "'");
        dynaBean.set("ORDER", "SORT");
        List<DynaBean> list = findWithQueryNoCache("",dynaBean);
        return BeanUtils.listBeanToJson(list);
    }


    public List<DynaBean> findFieldsFromAppid(String key, String appId) throws SQLException, Exception {
        // Cached field maps are converted to beans. When the cache holds none, the fields are
        // regenerated and stored through saveSysAppFieldsFromTableDef.
        DynaBean appBean = CacheUtil.getSysapp(baseDao.getReadCache(), appId, baseDao);
        List<Map> fieldList = (List<Map>) appBean.get("P_APPFIELDS");
        if (fieldList == null || fieldList.size() == 0) {
            return saveSysAppFieldsFromTableDef(key, appId);
        } else {
            return BeanUtils.listMapToDynaBean(fieldList);
        }
    }

    public List<Map> findButtonsFromAppid(String key, String appId) throws SQLException, Exception {
        DynaBean appBean = CacheUtil.getSysapp(baseDao.getReadCache(), appId, baseDao);
        List<Map> mapList=null;
        // On a cache miss the app must exist in SYS_APP, otherwise null is returned. When it does
        // exist, template buttons from ServiceUtil are inserted before the cache entry is rebuilt
        // and read back.
        if (appBean == null) {
            List<DynaBean> appBeanList = baseDao.findWithQueryNoCache(key,
                    new DynaBean("SYS_APP", "and APPID='" + appId + "'"));
            if (appBeanList.size() > 0) {
                List<DynaBean> beanList = ServiceUtil.getSysAppButtonsByTempletModel(appBeanList.get(0).getStr("APPID"));
                baseDao.insertBatList(key, beanList);
                // A failure while rebuilding the cache is logged and printed but not rethrown. The
                // inserted buttons stay, and the result is whatever the cache then holds, or null.
                try {
                    CacheUtil.initSysapp(baseDao.getWriteCache(), appBeanList.get(0), baseDao,
                            baseDao.getDataSource(key).getConnection());
                    appBean = CacheUtil.getSysapp(baseDao.getReadCache(), appId, baseDao);
                } catch (SQLException e) {
                    logger.error(e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    e.printStackTrace();
                }
                mapList = appBean == null ? null : (List) appBean.get("P_APPBUTTONS");
            } else {
                return null;
            }
        } else {
            // A cached app with an empty button list gets the same template insertion and cache
            // rebuild. A non-empty list is returned as cached.
            mapList = (List) appBean.get("P_APPBUTTONS");
            if (mapList.size() == 0) {
                List<DynaBean> beanList = ServiceUtil.getSysAppButtonsByTempletModel(appBean.getStr("APPID"));
                baseDao.insertBatList(key, beanList);
                try {
                    CacheUtil.initSysapp(baseDao.getWriteCache(), appBean, baseDao,
                            baseDao.getDataSource(key).getConnection());
                    appBean = CacheUtil.getSysapp(baseDao.getReadCache(), appId, baseDao);
                } catch (SQLException e) {
                    logger.error(e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    e.printStackTrace();
                }
                mapList = (List) appBean.get("P_APPBUTTONS");
            }
        }
        return mapList;
    }

    public ModelAndView listDelete(DynaBean paramBean) throws SQLException, Exception {
        // The ids to delete sit in P_JSON under the app's APPID.
        DynaBean appBean = findSysAppByCode(paramBean.getStr("KEY", ""),paramBean.getStr("P_APPID"));
        ModelAndView view = new ModelAndView("/view");
        if (appBean != null) {
            String json = paramBean.getStr("P_JSON");
            JSONObject obj = JSONObject.parseObject(json).getJSONObject(appBean.getStr("APPID"));
            // 删除条件中的ID与SqlBuilder写出的值一样用转义的字面量,缓存维护按其中的引号取出各ID
            List<String> ids = new ArrayList<String>();
            // P_IDS is turned into text, wrapped in brackets and parsed as a JSON array, and each
            // element becomes one id.
            for (Object id : JSONArray.parseArray("[" + obj.get("P_IDS") + "]")) {
                ids.add(String.valueOf(id).replace("'", "''"));
            }
            // The ids become one IN list of quoted literals; ids 7 and 9, for example, give and ID
            // in ('7','9'). An unknown app sets P_STATUS to -1 instead of a delete count.
            DynaBean dynaBean = new DynaBean(appBean.getStr("MAINTABLE"), " and ID in ('" + String.join("','", ids) + "')");
            view.addObject("P_STATUS", delete(paramBean.getStr("KEY", ""),dynaBean));
        } else {
            view.addObject("P_STATUS", "-1");
        }
        return view;
    }



    public ModelAndView showMenus(DynaBean paramBean) throws SQLException, Exception {
        ModelAndView view = new ModelAndView("/view");
        DynaBean appBean = findSysAppByCode(paramBean.getStr("KEY", ""),paramBean.getStr("P_APPID"));
        // The app lookup only gates the menu query: an unknown P_APPID returns the view without
        // P_MENUS. The tree starts at P_MENUID, or at the root menus when it is absent.
        if (appBean == null) {
            return view;
        }
        view.addObject("P_MENUS", selectMenusByParentMenus(paramBean.getStr("KEY", ""),paramBean,
                paramBean.getStr("P_PID", ""), paramBean.getStr("P_MENUID", "")));
        return view;
    }

    public ModelAndView cardSave(DynaBean paramBean) throws SQLException, Exception {
        DynaBean appBean = findSysAppByCode(paramBean.getStr("KEY", ""),paramBean.getStr("P_APPID"));
        ModelAndView view = new ModelAndView("/view");
        String json = paramBean.getStr("P_JSON");
        // The values to save are the object stored in P_JSON under the app's APPID. P_APPID must
        // resolve to an app here.
        JSONObject obj = JSONObject.parseObject(json).getJSONObject(appBean.getStr("APPID"));
        // 做了jsontobean 所以表名要从MAINTABLE里面拼接
        DynaBean saveBean = BeanUtils.jsonToDynaBean(obj);
        saveBean.setStr("TABLE_CODE",appBean.getStr("MAINTABLE",""));
        // App field defaults are applied with the flag false before the insert-or-update decision.
        BeanUtils.setDefaultValueByAppFieldSetting(appBean, saveBean, false);
        // An empty ID means a new record and leads to insertOne. Any ID means an update of the row
        // with that ID, with single quotes doubled inside the literal.
        if (saveBean.getStr("ID", "").length() == 0) {
            // 添加默认PID ,取当前menu的PID
            if (saveBean.getStr("PID", "").length() == 0) {
                DynaBean menuBean = findSysMenuByMenuid(paramBean.getStr("KEY", ""),paramBean.getStr("P_MENUID"));
                saveBean.set("PID", menuBean == null ? "" : menuBean.getStr("PID"));
            }
            insertOne(paramBean.getStr("KEY", ""),saveBean);
        } else {/*更新时有id*/
            saveBean.set("WHERE", " and ID='" + saveBean.getStr("ID").replace("'", "''") + "'");
            updateOne(paramBean.getStr("KEY", ""),saveBean);
        }
        // The view gets back the app definition and the values as saved.
        view.addObject("P_APP", appBean.getValues());
        view.addObject("P_CARDVALUE", saveBean.getValues());
        return view;
    }

    /**
     * 列表初始化
     */
    public ModelAndView listView(DynaBean paramBean) throws SQLException, Exception {
        ModelAndView view = new ModelAndView("/view");
        DynaBean appBean = findSysAppByCode(paramBean.getStr("KEY", ""),paramBean.getStr("P_APPID"));
        if (appBean == null) {
            return view;
        }
        DynaBean queryBean = new DynaBean(appBean.getStr("MAINTABLE", ""));/*创建列表查询bean*/
        String appId = appBean.getStr("APPID");

        // 应用的filter条件，是默认的条件
        String sqlWhere = appBean.getStr("APPFILTER", "");/*加入APPFILTER属性的过滤条件*/
        // The WHERE text is built by concatenation in a fixed order: APPFILTER, the page filter
        // from P_LISTFILTER, then either the master link condition or the menu's APPFILTER, and
        // finally P_APPFILTER.
        if (paramBean.getStr("P_LISTFILTER", "").length() != 0) {
            sqlWhere += PageUtil.getPageFilterSql(appBean, paramBean.getStr("P_LISTFILTER"));
        }
        DynaBean menuBean = findSysMenuByMenuid(paramBean.getStr("KEY", ""),paramBean.getStr("P_MENUID"));
        // A master link condition takes precedence: when MAINAPP and MAINAPPID are both set, the
        // menu's APPFILTER is not appended.
        if (paramBean.getStr("MAINAPP", "").length() != 0 && paramBean.getStr("MAINAPPID", "").length() != 0) {
            sqlWhere += getSqlWhereBy(paramBean.getStr("KEY", ""),paramBean.getStr("MAINAPP"), paramBean.getStr("MAINAPPID"), appId);
        } else if (menuBean != null && menuBean.getStr("APPFILTER", "").length() != 0) {
            // 追加菜单的过滤条件
            sqlWhere += " "+menuBean.getStr("APPFILTER");
        }
        // 如果传递新的过滤条件，那么就过滤
        String filter = paramBean.getStr("P_APPFILTER", "");
        if (filter.length() > 0) {
            // In P_APPFILTER, :‘ stands for a single quote and :{PID} for the current menu's PID,
            // or empty text when the menu is unknown. For example, and TYPE=:‘A:‘ becomes and
            // TYPE='A'.
            filter = filter.replaceAll(":‘", "'")
                    .replaceAll(":\\{PID}", menuBean == null ? "" : menuBean.getStr("PID"));
            sqlWhere += filter;
        }
        // WHERE is set only when something was collected; otherwise the query bean has no
        // condition.
        if (sqlWhere.length() > 0) {
            queryBean.setStr("WHERE", sqlWhere);
        }
        // The request's P_COUNT, default 1, and the app's PAGESIZE, default 15, are passed to the
        // DAO. Rows are ordered by SORTBY, default ID.
        queryBean.setInt("P_COUNT", paramBean.getInt("P_COUNT", 1));
        queryBean.setInt("P_SIZE", appBean.getInt("PAGESIZE", 15));
        queryBean.setStr("ORDER", appBean.getStr("SORTBY", "ID"));
        view.addObject("P_LISTVALUE", baseDao.findWithQueryMap(paramBean.getStr("KEY", ""),queryBean));
        // The total count uses the same query bean, so it reflects the same WHERE. It goes to the
        // view with the rows, the paging values and the app definition.
        view.addObject("P_A_COUNT", findCountWithQuery(paramBean.getStr("KEY", ""),queryBean));
        view.addObject("P_COUNT", paramBean.getInt("P_COUNT", 1));
        view.addObject("P_SIZE", appBean.getInt("PAGESIZE", 15));
        view.addObject("P_APP", appBean.getValues());
        return view;
    }

    /**
     * 创建卡片初始化
     */
    public ModelAndView cardAdd(DynaBean paramBean) throws SQLException, Exception {
        ModelAndView view = new ModelAndView("/view");
        DynaBean appBean = findSysAppByCode(paramBean.getStr("KEY", ""),paramBean.getStr("P_APPID"));
        if (appBean != null) {
            String appId = appBean.getStr("APPID");
            view.addObject("P_APP", appBean.getValues());
            DynaBean main = new DynaBean();
            // There are three cases. An ID loads that row for editing; otherwise a master app and
            // id produce link-based defaults; otherwise P_CARDVALUE is not set.
            if (paramBean.getStr("ID", "").length() != 0) {/*主键有值 查询数据*/
                // 原来的记录进行修改
                view.addObject("P_CARDVALUE", this.findOneMapWithQuery(paramBean.getStr("KEY", ""),appBean.getStr("MAINTABLE"), paramBean.getStr("ID", "")));
            } else if (paramBean.getStr("MAINAPP", "").length() != 0 && paramBean.getStr("MAINAPPID", "").length() != 0) {
                /*主app有值的才能得到默认值*/
                // 获取LINK的默认值
                main = getDefaultFieldValueByLinkFilter(paramBean.getStr("KEY", ""),paramBean.getStr("MAINAPP"), paramBean.getStr("MAINAPPID"), appId);
                view.addObject("P_CARDVALUE", main.getValues());
            }
            // Field defaults are then applied with the flag true to main, which is still empty
            // unless the link branch filled it.
            BeanUtils.setDefaultValueByAppFieldSetting(appBean, main, true);
        }
        return view;
    }

    /**
     * 得到信息
     */
    public ModelAndView viewOne(DynaBean paramBean) throws SQLException, Exception {
        ModelAndView view = new ModelAndView("/view");
        DynaBean appBean = findSysAppByCode(paramBean.getStr("KEY", ""),paramBean.getStr("P_APPID"));
        if (appBean != null) {
            String appId = appBean.getStr("APPID");
            view.addObject("P_APP", appBean.getValues());
            // Follows the same two cases as cardAdd, but no field defaults are applied afterwards.
            if (paramBean.getStr("ID", "").length() != 0) {/*主键有值 查询数据*/
                view.addObject("P_CARDVALUE", this.findOneMapWithQuery(paramBean.getStr("KEY", ""),
                        appBean.getStr("MAINTABLE"), paramBean.getStr("ID", "")));
            } else if (paramBean.getStr("MAINAPP", "").length() != 0 && paramBean.getStr("MAINAPPID", "").length() != 0) {
                /*主app有值的才能得到默认值*/
                DynaBean main = getDefaultFieldValueByLinkFilter(paramBean.getStr("KEY", ""),
                        paramBean.getStr("MAINAPP"), paramBean.getStr("MAINAPPID"), appId);
                view.addObject("P_CARDVALUE", main.getValues());
            }
        }
        return view;
    }
    /**
     * Passes the DAO, which provides the read and write caches, to CacheUtil.
     */
    public void clearCache(){
        CacheUtil.clearCache(baseDao);
    }

    public DynaBean getUserBeanByToken(String key, String token) throws Exception{
        // The user is the D_USER row whose code appears in SYS_PRODUCTUSER for the bound token.
        // Only the first match is used.
        List<DynaBean> userList =findWithQueryNoCache(key,
                new DynaBean("D_USER"," and code in (select userid from SYS_PRODUCTUSER where token =?)")
                        .set("P_ARGS", new Object[]{token}));
        if(userList.size()>0){
            DynaBean userBean = userList.get(0);
            // A user without ACCOUNTID is returned as is. Otherwise the first C_ACCOUNT row with
            // that id is attached under CACCOUNT, and when no account is found the user is
            // returned without it.
            if(userBean.getStr("ACCOUNTID","").length()==0){
                return userBean;
            }
            List<DynaBean> accountBeanList = findWithQueryNoCache(key,
                    new DynaBean("C_ACCOUNT","and ACCOUNTID='" + userBean.getStr("ACCOUNTID")
                            + "'"));
            if(accountBeanList.size()>0){
                userBean.set("CACCOUNT",accountBeanList.get(0));
            }
            return userBean;
        }
        return null;
    }

	/**
	 * The overloads from here on mirror those above without a key, calling the BaseDao methods
	 * that take no key.
	 */
	public List<DynaBean> findWithQueryNoCache(DynaBean paramBean) throws Exception {
		return baseDao.findWithQueryNoCache(paramBean);
	}

	/**
	 * Table names are upper-cased here as in the keyed lookups.
	 */
	public DynaBean findOneWithQuery(String tablecode, String strID) throws Exception {
		return baseDao.findOneWithQuery(tablecode.toUpperCase(), strID);
	}

	public Map findOneMapWithQuery(String tablecode, String strID) throws Exception {
		return baseDao.findOneWithQueryMap(tablecode.toUpperCase(), strID);
	}

	public long findCountWithQuery(DynaBean dynaBean) throws Exception {
		return baseDao.findCountWithQuery(dynaBean);
	}

	public long insertList(List<DynaBean> list) throws Exception {
		return baseDao.insertList(list);
	}

	public long insertBatList(List<DynaBean> list) throws Exception {
		return baseDao.insertBatList(list);
	}

	public long insertOne(DynaBean dynaBean) throws Exception {
		return baseDao.insertOne(dynaBean);
	}

	public long insertOne(DynaBean dynaBean, DynaBean tableDef) throws Exception {
		return baseDao.insertOne(dynaBean, tableDef);
	}

	public long updateBatList(List<DynaBean> list, DynaBean tableDef) throws Exception {
		return baseDao.updateBatList(list, tableDef);
	}

	public long updateList(List<DynaBean> list) throws Exception {
		return baseDao.updateList(list);
	}

	public long updateOne(DynaBean dynaBean, DynaBean tableDef) throws Exception {
		return baseDao.updateOne(dynaBean, tableDef);
	}

	public long updateOne(DynaBean dynaBean) throws Exception {
		return baseDao.updateOne(dynaBean);
	}

	public long delete(DynaBean dynaBean) throws Exception {
		return baseDao.delete(dynaBean);
	}

	public long delete(DynaBean dynaBean, DynaBean tableDef) throws Exception {
		return baseDao.delete(dynaBean, tableDef);
	}

	public DynaBean findSysAppByCode(String appid) throws SQLException, Exception {
		if (appid == null)
			return null;
		DynaBean sysappBean = CacheUtil.getSysapp(baseDao.getReadCache(), appid, baseDao);
		// 缓存里面没有
		if (sysappBean == null) {
			// Follows the same sequence as the keyed overload. The connection for initSysapp comes
			// from getDataSource() with no key, and the field step here keeps existing field rows.
			List<DynaBean> sysappList = baseDao.findWithQueryNoCache(new DynaBean("SYS_APP", "and APPID=?").set("P_ARGS", new Object[]{appid}));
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
					throw e;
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

	/**
	 * Cache-only variant: a miss returns null, but missing fields or buttons are still generated.
	 */
	public DynaBean findCachedSysAppByCode(String appid) throws SQLException, Exception {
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

	public DynaBean findSysMenuByMenuid(String menuid) throws Exception {
		if (menuid == null)
			return null;
		// MENU不走缓存，直接查数据库
		List<DynaBean> menuList = findWithQueryNoCache(new DynaBean("SYS_MENU", " and MENUID=?").set("P_ARGS", new Object[]{menuid}));
		if (menuList.size() > 0)
			return menuList.get(0);
		return null;
	}

	public List<DynaBean> findSysAppLinksByMainAppId(String appid, String pid) throws SQLException, Exception {
		// Unkeyed counterpart: appid is written into the SQL text, and pid is not used.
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
		// Unlike the keyed overload, existing SYS_APPFIELDS rows for the app are returned
		// untouched. New rows are generated and inserted only when there are none, though the
		// table definition is read either way.
		List<DynaBean> list = findWithQueryNoCache(new DynaBean("SYS_APPFIELDS", " and APPID='" + sysappBean.getStr("APPID") + "'"));
		// 数据库已有fields直接返回
		if (list.size() != 0) {
			return list;
		} else {
			List<DynaBean> newFields = ServiceUtil.getFieldBeanByAppBean(sysappBean, defBean);
			if (newFields.size() > 0) {
				insertBatList(newFields);
			}
			return newFields;
		}

	}

	// 根据appbean和主表，得到主表这一条数据，主表的值都在这个对象中
	public DynaBean getBeanByAppIdBeanId(String mainapp, String mainappid) throws SQLException, Exception {
		DynaBean mainappBean = findSysAppByCode(mainapp);
		DynaBean mDynaBean = findOneWithQuery(mainappBean.getStr("MAINTABLE"), mainappid);
		return mDynaBean;
	}

	public DynaBean getBeanByAppBeanMainId(DynaBean dynaBean, String mainappid) throws Exception {
		DynaBean mDynaBean = findOneWithQuery(dynaBean.getStr("MAINTABLE"), mainappid);
		return mDynaBean;
	}

	// 根据appid 和主表id 得到他的link拼接好的过滤条件
	public String getSqlWhereBy(String mainapp, String mainappid, String itemapp) throws SQLException, Exception {
		// An unknown master app gives an empty condition.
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
				String segments[] = str.split("\\}");
				sql.append(mDetailBean.getStr(segments[0].toUpperCase(), ""));
				if (segments.length > 1) {
					sql.append(segments[1]);
				}
			}
		}
		// 追加子表应用自身的过滤条件
		DynaBean sysappBean = findSysAppByCode(itemapp);
		if (sysappBean != null && sysappBean.getStr("APPFILTER", "").length() != 0) {
			sql.append(sysappBean.getStr("APPFILTER", ""));
		}

		// As in the keyed overload, the child prefix is removed twice: from plain pieces during
		// expansion, and from the whole text at the end, which also covers the appended APPFILTER.
		return sql.toString().replaceAll(itemapp + "\\.", "");
	}

	// 通过主表注册子表的过滤条件得到子表注册时的默认值
	public DynaBean getDefaultFieldValueByLinkFilter(String mainapp, String mainappid, String itemaid) throws SQLException, Exception {
		DynaBean mainappBean = findSysAppByCode(mainapp);
		DynaBean mDynaBean = getBeanByAppBeanMainId(mainappBean, mainappid);
		DynaBean linkBean = getLinkItemBeanBy(mainappBean, itemaid);
		DynaBean itemappBean = findSysAppByCode(linkBean.getStr("ITEMAPP"));
		List<Map> appfields = (List<Map>) itemappBean.get("P_APPFIELDS");
		// ServiceUtil receives the master row, the child id, the child's field maps and the raw
		// LINKFILTER, as in the keyed overload.
		return ServiceUtil.getDefaultFieldValueByLinkFilter(mDynaBean, itemaid, appfields, linkBean.getStr("LINKFILTER", ""));
	}

	/**
	 * 递归查询菜单
	 * 
	 */
	public List<Map> selectMenusByParentMenus(DynaBean paramBean, String pid, String menuid) throws Exception {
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
		DynaBean menuQuery = new DynaBean("SYS_MENU", " and ENABLE='Y'" + strwhere);
		menuQuery.setStr("ORDER", "SORT");
		menuQuery.setStr("SELECT", "*");
		listMap = baseDao.findWithQueryNoCacheMap(menuQuery);
		// Each HASCHILD=Y menu is expanded with its MENUID as parent, passing the same paramBean
		// so the role filter holds at every level.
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
		// The app is resolved, and loaded if needed, before its MAINTABLE and WHERE are used.
		DynaBean dynaBean = findSysAppByCode(appid);
		return listJsonFromTable(dynaBean.getStr("MAINTABLE"), dynaBean.getStr("WHERE"));
	}

	public String listJsonFromTable(String table, String query) throws Exception {
		DynaBean dynaBean = new DynaBean(table, query);
		List<DynaBean> list = findWithQueryNoCache(dynaBean);
		return BeanUtils.listBeanToJson(list);
	}

	public List<DynaBean> findFieldsFromAppid(String appid) throws SQLException, Exception {
		// Reads the cache directly. When no fields are cached, they are produced through
		// saveSysAppFieldsFromTableDef(appid), which resolves the app first.
		DynaBean sysappBean = CacheUtil.getSysapp(baseDao.getReadCache(), appid, baseDao);
		List<Map> sysappfieldsList = (List<Map>) sysappBean.get("P_APPFIELDS");
		if (sysappfieldsList == null || sysappfieldsList.size() == 0) {
			return saveSysAppFieldsFromTableDef(appid);
		}
		return BeanUtils.listMapToDynaBean(sysappfieldsList);
	}

	public List<Map> findButtonsFromAppid(String appid) throws SQLException, Exception {
		DynaBean sysappBean = CacheUtil.getSysapp(baseDao.getReadCache(), appid, baseDao);
		List<Map> sysappbuttonList = null;
		// Same flow as the keyed overload: a miss needs a SYS_APP row, template buttons are
		// inserted, and a failed cache rebuild is logged rather than rethrown.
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
				sysappbuttonList = sysappBean == null ? null : (List<Map>) sysappBean.get("P_APPBUTTONS");
			} else {
				return null;
			}
		} else {
			sysappbuttonList = (List<Map>) sysappBean.get("P_APPBUTTONS");
			// An empty cached button list triggers insertion of the template buttons and a cache
			// rebuild.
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

	public DynaBean getUserBeanByToken(String token) throws Exception {

		// Looks up the user by token as in the keyed overload, with the token bound as a
		// parameter.
		List<DynaBean> beanList = findWithQueryNoCache(new DynaBean("D_USER", " and code in (select userid from SYS_PRODUCTUSER where token =?)").set("P_ARGS", new Object[]{token}));
		if (beanList.size() > 0) {
			DynaBean userbeanDynaBean = beanList.get(0);
			if (userbeanDynaBean.getStr("ACCOUNTID", "").length() == 0) {
				return userbeanDynaBean;
			}
			// The account id is quoted into the SQL text, and the first C_ACCOUNT match is
			// attached under CACCOUNT.
			List<DynaBean> accountList = findWithQueryNoCache(new DynaBean("C_ACCOUNT", "and ACCOUNTID='" + userbeanDynaBean.getStr("ACCOUNTID") + "'"));
			if (accountList.size() > 0) {
				userbeanDynaBean.set("CACCOUNT", accountList.get(0));
			}
			return userbeanDynaBean;
		}
		return null;

	}
}
