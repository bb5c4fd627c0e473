/*
 * Default handlers for a table-driven data API: each public method takes a RequestModel and
 * returns a ResponseModel whose result bean carries DATA plus optional TOTALSIZE, LISTSIZE, TOKEN,
 * CODE and MSG. Every handler reads the database key from the param bean's KEY, hands validation
 * and bean building to ApiUtil, runs the SQL through the DAO reached via
 * rm.getBaseService().getBaseDao(), and writes an audit line with LogUtil.logAppDetail. A failed
 * ApiUtil check returns early with the result that the checker has already filled, rather than
 * throwing. The only static state is the random source for SMS codes. Login writes its session
 * data through setCache, and getCache reads entries back using the same empty type and key scheme.
 */
package cn.torlezo.service;

import cn.torlezo.controllor.RequestModel;
import cn.torlezo.controllor.ResponseModel;
import cn.torlezo.dao.BaseDao;
import cn.torlezo.impl.sys.ServiceListener;
import cn.torlezo.model.Cache;
import cn.torlezo.model.DynaBean;
import cn.torlezo.util.ApiUtil;
import cn.torlezo.util.CacheUtil;
import cn.torlezo.util.DateUtils;
import cn.torlezo.util.ExcelException;
import cn.torlezo.util.LogUtil;
import cn.torlezo.util.TelUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.qiniu.util.Auth;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 父类实现API常用接口,调用具体工具类实现接口
 * 以下为默认实现,如实现的不支持,仅定义接口参数结果,内部无实现,仅供参考
 * 默认实现满足需要直接调用父类的方法,如需要扩展在子类重写其本方法即可,如需要扩展其实现的工具方法,在子类编写新方法及可
 */
public class ParentService implements ServiceListener {
    /**
     * One instance is shared by every telsms call and draws each digit of the SMS code, so no
     * generator has to be created per request.
     */
    private static final SecureRandom SMS_CODE_RANDOM = new SecureRandom();

    public ParentService() {
    }

    // 转义SQL字符串字面量中的单引号
    private static String escapeSqlLiteral(String value) {
        // Doubles each single quote so the value can sit inside a '...' SQL literal: a'b becomes
        // a''b. Null stays null, and callers that concatenate it then insert the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 列表方法,参数明细参考API
     */
    @Override
    public ResponseModel listinfo(RequestModel rm)
            throws Exception {
        // KEY names the database that every DAO call in this method targets.
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();

        /**
         * 查询方法,返回查询条件
         */
        String sqlwhere = ApiUtil.queryMethod(rm.getBaseService().getBaseDao(),
                rm.getParamBean(),
                rm.getProductBean(),
                rm.getAppBean(),
                rm.getParamList());
        /**
         * 查询部分
         */
        // 指定查询
        DynaBean queryBean = new DynaBean(rm.getAppBean().getStr("MAINTABLE"), sqlwhere);

        // 总数量,当前页码和每页大小
        result.getResult().set("TOTALSIZE", rm.getBaseService().getBaseDao().findCountWithQuery(dbkey, queryBean));

        // Paging defaults: PAGENUM falls back to 1, and PAGESIZE falls back to the app's PAGESIZE
        // and then to 10. A request with neither, against an app with no PAGESIZE, gets page 1
        // with 10 rows.
        long pageNum = rm.getParamBean().getLong("PAGENUM", 1);
        long pageSize = rm.getParamBean().getLong("PAGESIZE", rm.getAppBean().getLong("PAGESIZE", 10));
        // The paging keys go on the bean only after the count query has run, so TOTALSIZE counts
        // every matching row and not just one page.
        queryBean.set("P_COUNT", pageNum);
        queryBean.set("P_SIZE", pageSize);

        // 判断是否有排序规则,没有排序规则按照应用默认
        if (rm.getParamBean().getStr("ORDER", "").length() != 0)
            queryBean.setStr("ORDER", rm.getParamBean().getStr("ORDER"));
        else if (rm.getAppBean().getStr("SORTBY", "").length() != 0) {
            // A non-empty ORDER from the request takes precedence over the app's SORTBY. If both
            // are empty, no ORDER is set and the DAO's default ordering applies.
            queryBean.setStr("ORDER", rm.getAppBean().getStr("SORTBY"));
        }
        // 如果有列规则,替换掉
        if (rm.getParamBean().getStr("SELECT", "").length() != 0) {
            // A non-empty SELECT replaces the column list, so the returned maps contain only the
            // requested columns.
            queryBean.setStr("SELECT", rm.getParamBean().getStr("SELECT"));
        }
        /**
         * 执行查询
         */
        List<Map> resultList = rm.getBaseService().getBaseDao().findWithQueryNoCacheMap(dbkey, queryBean);
        // 设置返回的数据条数
        result.getResult().set("LISTSIZE", resultList.size());
        // 判断是否为列表详细模式,如为列表详细,查询附表
        if (rm.getParamBean().getStr("ACT").equals("LISTDETAIL")) {
            // With ACT equal to LISTDETAIL, each row map is enriched in place by detailList.
            // Because DATA holds the same list reference, the enriched rows are what gets
            // returned.
            for (Map resultMap : resultList) {
                ApiUtil.detailList(rm.getBaseService(), rm.getProductBean(), rm.getAppBean(), rm.getParamBean(), resultMap);
            }
        }
        result.getResult().set("DATA", resultList);
        // 记录日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), resultList, "LISTINFO");
        return result;
    }

    /**
     * Follows the same count, page, order and select steps as listinfo. It queries with
     * findWithQueryMap instead of the no-cache variant, and it logs under the same LISTINFO tag.
     */
    public ResponseModel listdetail(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();

        String sqlwhere = ApiUtil.queryMethod(rm.getBaseService().getBaseDao(),
                rm.getParamBean(),
                rm.getProductBean(),
                rm.getAppBean(),
                rm.getParamList());
        DynaBean queryBean = new DynaBean(rm.getAppBean().getStr("MAINTABLE"), sqlwhere);

        result.getResult().set("TOTALSIZE", rm.getBaseService().getBaseDao().findCountWithQuery(dbkey, queryBean));

        long pageNum = rm.getParamBean().getLong("PAGENUM", 1);
        long pageSize = rm.getParamBean().getLong("PAGESIZE", rm.getAppBean().getLong("PAGESIZE", 10));
        queryBean.set("P_COUNT", pageNum);
        queryBean.set("P_SIZE", pageSize);

        if (rm.getParamBean().getStr("ORDER", "").length() != 0)
            queryBean.setStr("ORDER", rm.getParamBean().getStr("ORDER"));
        else if (rm.getAppBean().getStr("SORTBY", "").length() != 0) {
            queryBean.setStr("ORDER", rm.getAppBean().getStr("SORTBY"));
        }
        if (rm.getParamBean().getStr("SELECT", "").length() != 0) {
            queryBean.setStr("SELECT", rm.getParamBean().getStr("SELECT"));
        }
        // This is the only step that differs from listinfo, where findWithQueryNoCacheMap is used.
        List<Map> resultList = rm.getBaseService().getBaseDao().findWithQueryMap(dbkey, queryBean);
        result.getResult().set("LISTSIZE", resultList.size());
        if (rm.getParamBean().getStr("ACT").equals("LISTDETAIL")) {
            for (Map resultMap : resultList) {
                ApiUtil.detailList(rm.getBaseService(), rm.getProductBean(), rm.getAppBean(), rm.getParamBean(), resultMap);
            }
        }
        result.getResult().set("DATA", resultList);
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), resultList, "LISTINFO");
        return result;
    }

    /**
     * 详细方法,参数明细参考API
     * 
     */
    public ResponseModel info(RequestModel rm)
            throws Exception {
        // Returns a single record. A non-null map from checkInfoScene, which is given the DAO's
        // read cache, is used as that record and no query runs.
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        /**
         * 查询方法,返回查询到的LIST
         */
        List<Map> resultList = null;
        Map map = ApiUtil.checkInfoScene(rm.getBaseService(), rm.getBaseService().getBaseDao().getReadCache(), rm.getAppBean(), rm.getParamBean());
        if (map == null) {
            // The where clause is built only when checkInfoScene produced nothing.
            String sqlwhere = ApiUtil.queryMethod(rm.getBaseService().getBaseDao(),
                    rm.getParamBean(),
                    rm.getProductBean(),
                    rm.getAppBean(),
                    rm.getParamList());
            /**
             * 查询部分
             */
            // 指定查询
            DynaBean queryBean = new DynaBean(rm.getAppBean().getStr("MAINTABLE"), sqlwhere);
            // 如果有列规则,替换掉
            if (rm.getParamBean().getStr("SELECT", "").length() != 0) {
                queryBean.setStr("SELECT", rm.getParamBean().getStr("SELECT"));
            }
            /**
             * 执行查询
             */
            resultList = rm.getBaseService().getBaseDao().findWithQueryMap(dbkey, queryBean);
            // Only the first row is enriched with detail tables, and only when ACT is INFOLIST.
            if (resultList.size() > 0) {
                // 判断是否为列表详细模式,如为列表详细,查询附表
                if (rm.getParamBean().getStr("ACT").equals("INFOLIST")) {
                    ApiUtil.detailList(rm.getBaseService(), rm.getProductBean(), rm.getAppBean(), rm.getParamBean(), resultList.get(0));
                }
            } else {
                // An empty query result becomes a list holding one empty map. As a result, get(0)
                // below returns {} instead of throwing IndexOutOfBoundsException.
                resultList = new ArrayList<Map>();
                resultList.add(new HashMap());
            }
        } else {
            resultList = new ArrayList<Map>();
            resultList.add(map);
        }
        // Only the first row is returned even when the where clause matched several, while the
        // whole list is passed to the log.
        result.getResult().set("DATA", resultList.get(0));
        // 记录日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), resultList, "INFO");
        return result;
    }

    /**
     * 详细方法,参数明细参考API
     * 
     */
    public ResponseModel infolist(RequestModel rm)
            throws Exception {
        // Identical step for step to info, including the INFO log tag. It exists so that it can be
        // invoked and overridden as its own action.
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        /**
         * 查询方法,返回查询到的LIST
         */
        List<Map> resultList = null;
        // A non-null map from checkInfoScene short-circuits the query, exactly as in info.
        Map map = ApiUtil.checkInfoScene(rm.getBaseService(), rm.getBaseService().getBaseDao().getReadCache(), rm.getAppBean(), rm.getParamBean());
        if (map == null) {
            String sqlwhere = ApiUtil.queryMethod(rm.getBaseService().getBaseDao(),
                    rm.getParamBean(),
                    rm.getProductBean(),
                    rm.getAppBean(),
                    rm.getParamList());
            /**
             * 查询部分
             */
            // 指定查询
            DynaBean queryBean = new DynaBean(rm.getAppBean().getStr("MAINTABLE"), sqlwhere);
            // 如果有列规则,替换掉
            if (rm.getParamBean().getStr("SELECT", "").length() != 0) {
                queryBean.setStr("SELECT", rm.getParamBean().getStr("SELECT"));
            }
            /**
             * 执行查询
             */
            resultList = rm.getBaseService().getBaseDao().findWithQueryMap(dbkey, queryBean);
            if (resultList.size() > 0) {
                // 判断是否为列表详细模式,如为列表详细,查询附表
                if (rm.getParamBean().getStr("ACT").equals("INFOLIST")) {
                    ApiUtil.detailList(rm.getBaseService(), rm.getProductBean(), rm.getAppBean(), rm.getParamBean(), resultList.get(0));
                }
            } else {
                // The empty-result case falls back to one empty map, so DATA becomes {}.
                resultList = new ArrayList<Map>();
                resultList.add(new HashMap());
            }
        } else {
            resultList = new ArrayList<Map>();
            resultList.add(map);
        }
        result.getResult().set("DATA", resultList.get(0));
        // 记录日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), resultList, "INFO");
        return result;
    }

    /**
     * 列表数量统计,参数参数明细参考API
     */
    public ResponseModel count(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        // The count below ignores the request's own app bean. It looks up the app named by
        // APPCODE, counts rows of its MAINTABLE and prefixes the raw WHERE text with " and ". With
        // no WHERE it uses " and 1=1", which counts every row.
        ResponseModel result = ResponseModel.getInstance();
        /**
         * 列表数量统计
         */
        // 设置返回的数据条数
        result.getResult().set("DATA", rm.getBaseService().findCountWithQuery(dbkey,
                new DynaBean(rm.getBaseService().findSysAppByCode(dbkey, rm.getParamBean().getStr("APPCODE")).getStr("MAINTABLE"),
                        " and " + rm.getParamBean().getStr("WHERE", "1=1"))));

        // 记录日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "LISTINFO");
        return result;
    }

    /**
     * 添加方法,参数明细参考API
     */
    public ResponseModel create(RequestModel rm)
            throws Exception {
        // The order matters. checkData validates the raw JSON first, createMethod builds the
        // beans, checkKey validates their keys, and only then does the insert run, so a failed
        // check inserts nothing.
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();

        // 1.检查参数正确性
        if (!ApiUtil.checkData(rm.getParamJson(), rm.getParamBean(), result.getResult(), rm.getBaseService().getBaseDao())) {
            // The checker has already written CODE and MSG into the result, which is returned as
            // the error response.
            logger.info("插入数据异常:参数不合法,请参考:" + result.getResult().toJsonString());
            return result;
        }
        /**
         * 做插入方法
         */
        List<DynaBean> insertBeanList = ApiUtil.createMethod(rm.getRequest(), rm.getBaseService().getBaseDao(), rm.getParamBean(), rm.getParamJson(),
                rm.getProductBean(), rm.getAppBean());
        // 2.检测主键是否合法
        if (!ApiUtil.checkKey(dbkey, rm.getBaseService().getBaseDao(), rm.getAppBean(), insertBeanList, result.getResult())) {
            // The key check runs on the built beans because createMethod may derive key values
            // that the raw parameters lack.
            logger.info("插入数据异常:主键不合法,请参考:" + result.getResult().toJsonString());
            return result;
        }
        // 插入数据
        rm.getBaseService().getBaseDao().insertBatList(dbkey, insertBeanList);


        // 3.执行成功,返回成功,
        result.getResult().set("DATA", ApiUtil.createBackParam(rm.getBaseService().getBaseDao(), insertBeanList, rm.getParamList()));
        // 记录日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), insertBeanList, "CREATE");
        // DATA holds whatever createBackParam derives from the inserted beans and the parameter
        // list.
        return result;
    }

    /**
     * 删除方法,参数明细参考API
     */
    public ResponseModel remove(RequestModel rm)
            throws Exception {
        // Builds the delete condition from ID and WHERE entries in the JSON array. The condition
        // starts as " and 1!=1 " so that it matches nothing by default.
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        String str = " and 1!=1 ";
        if (rm.getParamJson().size() > 0) {
            // The ID list is opened here and each id is appended as value',' so that it ends up
            // inside quotes.
            str = " and ID in ('";
            for (int i = 0; i < rm.getParamJson().size(); i++) {
                JSONObject obj = rm.getParamJson().getJSONObject(i);
                if (obj.containsKey("ID")) {
                    String idValue = obj.getString("ID");
                    // An ID that starts with [ is read as a quoted array. Its first two and last
                    // two characters are cut off and the rest is split on quote-comma-quote, so
                    // ["a","b"] gives a and b. Values of four characters or fewer, such as [] or
                    // [''], add nothing.
                    if (idValue.startsWith("[")) {
                        if (idValue.length() > 4) {
                            String[] temp = idValue.substring(2, idValue.length() - 2).split("['\"]\\s*,\\s*['\"]");
                            for (int j = 0; j < temp.length; j++) {
                                str = str + temp[j].replace("'", "''") + "','";
                            }
                        }
                    } else {
                        str = str + obj.getString("ID").replace("'", "''") + "','";
                    }
                }
            }
            // Closing with ') turns the trailing quote into an empty literal. The ids a and b give
            // " and ID in ('a','b','')".
            if (!str.equals(" and 1!=1 "))
                str = str + "')";
            // 没有则无任何ID
            if (str.equals(" and ID in ('')"))
                str = "";
        }
        if (rm.getParamJson().size() > 0) {
            // 拼接WHERE条件
            StringBuffer sqlstr = new StringBuffer(" and (");
            // 遍历每一个JSON对象
            for (int i = 0; i < rm.getParamJson().size(); i++) {
                JSONObject obj = rm.getParamJson().getJSONObject(i);
                if (obj.containsKey("WHERE")) {
                    sqlstr.append("(").append(obj.getString("WHERE")).append(") or ");
                }
            }
            // A length of 6 means " and (" received nothing. Otherwise the trailing "or " is cut
            // off, so WHERE values x and y give " and ((x) or (y) )". When ids are also present, a
            // row must match both the id list and one of the WHEREs.
            if (sqlstr.length() > 6) {
                sqlstr.setLength(sqlstr.length() - 3);
                sqlstr.append(")");
                str = str + sqlstr.toString();
            }

        }
        /**
         * 生成删除条件
         */
        DynaBean delBean = new DynaBean(rm.getAppBean().getStr("MAINTABLE"), str.length() == 0 ? " and 1!=1 " : str);
        // 删除数据
        rm.getBaseService().getBaseDao().delete(dbkey, delBean);
        // 记录日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), delBean, "REMOVE");
        return result;
    }

    /**
     * 跟新方法,参数明细参考API
     */
    public ResponseModel update(RequestModel rm)
            throws Exception {
        // The flow is validate with checkData, build beans with updateMethod, then run updateList.
        // Only a non-zero affected count counts as success.
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        // 1.检查请求是否合法
        if (!ApiUtil.checkData(rm.getParamJson(), rm.getParamBean(), result.getResult(), rm.getBaseService().getBaseDao())) {
            logger.info("更新数据异常:参数不合法,请参考:" + result.getResult().toJsonString());
            return result;
        }
        // 2.执行跟新动作
        List<DynaBean> saveList = ApiUtil.updateMethod(rm.getBaseService().getBaseDao(), rm.getParamBean(),
                rm.getParamJson(), rm.getProductBean(), rm.getAppBean());
        // 3.执行更新
        long count = rm.getBaseService().getBaseDao().updateList(dbkey, saveList);
        // 判断更新数量大于0 ,返回更新数据
        if (count != 0) {
            // DATA echoes the values of the beans that were sent to the update, not rows re-read
            // from the database.
            List<Map> mapList = new ArrayList<Map>();
            for (DynaBean d : saveList) {
                mapList.add(d.getValues());
            }
            result.getResult().set("DATA", mapList);
            // 记录日志
            LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), saveList, "UPDATE");
            return result;
        } else {
            // 更新数量为0,返回更新失败
            result.getResult().setStr("CODE", "40117");
            result.getResult().set("MSG", ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "40117") + ",请核验条件是否正确。");
            return result;
        }

    }

    /**
     * 重置密码,参数明细参考API
     */
    public ResponseModel resetpwd(RequestModel rm)
            throws Exception {
        // The same checkUser as register, called here with true instead of false. resetPsw then
        // writes its outcome into the result.
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        // 1.检查参数正确性
        if (!ApiUtil.checkUser(rm.getBaseService().getBaseDao(),
                rm.getParamBean(),
                rm.getProductBean(),
                rm.getAppBean(),
                rm.getParamList(),
                result.getResult(), true)) {
            // 校验不合法,返回错误的情况
            logger.info("重置密码:请参考:" + result.getResult().toJsonString());
            return result;
        }
        // 2.执行重置密码动作
        ApiUtil.resetPsw(rm.getBaseService().getBaseDao(),
                rm.getParamBean(),
                rm.getProductBean(),
                rm.getAppBean(),
                rm.getParamList(),
                result.getResult());
        // 记录日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "RESETPWD");
        return result;
    }

    /**
     * 注册接口,参数明细参考API
     */
    public ResponseModel register(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        // Only ACT equal to REGISTER triggers the check and the registration. Any other ACT
        // returns an empty result and writes no log.
        String action = rm.getParamBean().getStr("ACT");
        // 仅处理注册动作
        if (action.equals("REGISTER")) {
            // 检查注册是否合法
            if (!ApiUtil.checkUser(rm.getBaseService().getBaseDao(),
                    rm.getParamBean(),
                    rm.getProductBean(),
                    rm.getAppBean(),
                    rm.getParamList(),
                    result.getResult(), false)) {
                logger.info("注册异常:请参考:" + result.getResult().toJsonString());
                return result;
            }
            // 执行注册
            ApiUtil.register(rm.getBaseService().getBaseDao(),
                    rm.getParamBean(),
                    rm.getProductBean(),
                    rm.getAppBean(),
                    rm.getParamList(),
                    result.getResult());
            // 记录日志
            LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "REGISTER");
        }
        return result;
    }

    /**
     * 登录接口,参数明细参考API
     */
    public ResponseModel login(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        // The password check runs only when ACT is LOGIN. ApiUtil.login is called to issue a token
        // in either case.
        String action = rm.getParamBean().getStr("ACT");
        // 登录动作时校验用户
        if (action.equals("LOGIN")) {
            // 登录时检测用户名与密码是否匹配
            if (!ApiUtil.checkUserPassword(rm.getBaseService().getBaseDao(),
                    rm.getParamBean(),
                    rm.getProductBean(),
                    rm.getAppBean(),
                    rm.getParamList(),
                    result.getResult())) {
                logger.info("登录校验:请参考:" + result.getResult().toJsonString());
                return result;
            }
        }
        // 获取令牌
        String token = ApiUtil.login(rm.getBaseService().getBaseDao(), rm.getParamBean());
        // The fixed LISTDETAIL spec below makes detailList attach the first company, person and
        // role record, each with PAGESIZE 1. It attaches them to the DATA map already present in
        // the result, which is cast to Map.
        result.getResult().set("TOKEN", token);
        // 指定需返回的单位、人员、角色信息
        rm.getParamBean().setStr("LISTDETAIL", "[{'AID':'SYSCOMPANY','PAGESIZE':'1','PAGENUM':'1'},{'AID':'SYSPERSON','PAGESIZE':'1','PAGENUM':'1'},{'AID':'SYSROLE','PAGESIZE':'1','PAGENUM':'1'}]");
        // 查询附表信息
        ApiUtil.detailList(rm.getBaseService(), rm.getProductBean(), rm.getAppBean(), rm.getParamBean(), (Map) result.getResult().get("DATA"));
        // 审计日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "LOGIN");

        // 设置缓存
        if (rm.getBaseService().getBaseDao().getWriteCache().getEnUsed()) {
            // Caching happens after detailList, so the entry stored under the token includes the
            // attached company, person and role data. It is skipped when the write cache is not
            // enabled.
            setCache(rm, token, result.getResult().get("DATA"));
        }
        return result;
    }

    /**
     * 退出接口,参数明细参考API
     */
    public ResponseModel logout(RequestModel rm)
            throws Exception {
        // ApiUtil.logout is given the request's TOKEN and clears the information kept for it.
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        // 登出,清空对应信息
        ApiUtil.logout(rm.getBaseService().getBaseDao(), rm.getParamBean().getStr("TOKEN"));
        // 审计日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "LOGOUT");
        return result;
    }

    /**
     * 上传接接口,参数明细参考API
     */
    public ResponseModel upload(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        // 检查上传的合法性
        if (!ApiUtil.checkUpload(rm.getBaseService(), rm.getParamBean(), result.getResult())) {
            return result;
        }
        // 执行上传动作
        if (!ApiUtil.upload(rm.getRequest(), rm.getParamBean(), rm.getProductBean(), rm.getAppBean(), result.getResult(), rm.getBaseService()))
            return result;

        // 审计日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "UPLOAD");
        return result;
    }


    @Override
    public Object execute(HttpServletRequest request,
                          HttpServletResponse response,
                          BaseDao baseDao,
                          DynaBean paramBean)
            throws SQLException, Exception {
        return null;
    }


    /**
     * SQL执行器
     *  [{KEY:Key,VALUE:参数列表}]
     *  [{PARAMKEY:参数key,PARAMVALUE:参数值}]
     */
    public ResponseModel execsql(RequestModel rm)
            throws Exception {
        // Runs a stored query chosen by KEY in the first JSON object; any further objects are
        // ignored. The stored SQL rows are looked up in SYS_SQLEXECUTE by SQLKEY, using an empty
        // database key.
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        JSONObject sqlObj = null;
        if (rm.getParamJson().size() > 0) {
            sqlObj = rm.getParamJson().getJSONObject(0);
            String sqlKey = sqlObj.getString("KEY");
            List<DynaBean> sqlList = rm.getBaseService().findWithQueryNoCache("", new DynaBean("SYS_SQLEXECUTE", " and SQLKEY='" + escapeSqlLiteral(sqlKey) + "'"));
            for (DynaBean sqlBean : sqlList) {
                String sql = sqlBean.getStr("SQLVALUE", "");
                // A stored statement is accepted only if, after trimming, it starts with SELECT
                // (in any case) or with :{, where the whole query is supplied as a parameter.
                // Anything else returns 40039.
                if (!sql.trim().toUpperCase().startsWith("SELECT") && !sql.trim().startsWith(":{")) {
                    result.getResult().setStr("CODE", "40039");
                    result.getResult().setStr("MSG", ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "40039")
                            + ",只支持select查询，提供的是" + sql);
                    logger.info("sql执行器异常:" + result.getResult().toJsonString());
                    return result;
                }

                JSONArray jsonArray = sqlObj.getJSONArray("VALUE");
                // 计算SQL中需要替换的参数数量
                String[] parts = (sql + " ").split("}");
                if (!(parts.length == 0) && parts.length - 1 != jsonArray.size()) {
                    result.getResult().setStr("CODE", "41002");
                    result.getResult().setStr("MSG", ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "41002")
                            + ",提供的是" + jsonArray.toJSONString());
                    logger.info("sql执行器异常:" + result.getResult().toJsonString());
                    return result;
                }

                Map<String, Object> values = new HashMap<String, Object>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject sqlobj = jsonArray.getJSONObject(i);
                    String paramValue = sqlobj.getString("PARAMVALUE");
                    // In the :{ form every parameter value must itself start with SELECT, because
                    // it replaces placeholder text in the statement rather than being bound.
                    if (sql.trim().startsWith(":{") && !paramValue.toUpperCase().startsWith("SELECT")) {
                        result.getResult().setStr("CODE", "40039");
                        result.getResult().setStr("MSG", ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "40039")
                                + ",只支持select查询,提供的是" + paramValue);
                        logger.info("sql执行器异常:" + result.getResult().toJsonString());
                        return result;
                    }
                    // 整条查询由参数给出时替换其文本,其余参数值绑定为?
                    if (sql.trim().startsWith(":{"))
                        sql = sql.replace(":{" + sqlobj.getString("PARAMKEY") + "}", paramValue);
                    values.put(sqlobj.getString("PARAMKEY"), paramValue);
                }
                // The resolved statement goes into SQL, and setSqlParams attaches the collected
                // values before the DAO runs the query.
                sqlBean.setStr("SQL", sql);
                ApiUtil.setSqlParams(sqlBean, values);
                sqlBean.setStr("TABLE_CODE", "SYS_SQLEXECUTE");
                List<Map> mapList = rm.getBaseService().getBaseDao().findWithQueryMap(dbkey, sqlBean);
                // DATA is overwritten on each pass. If several stored rows share the SQLKEY, only
                // the last one's result is returned, although each is logged.
                result.getResult().set("DATA", mapList);
                // 审计日志
                LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), sql, "UPLOAD");
            }
        } else {
            // An empty parameter array is reported as 40039 without touching the database.
            result.getResult().setStr("CODE", "40039");
            result.getResult().setStr("MSG", ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "40039")
                    + ",没有任何参数");
            logger.info("sql执行器异常:" + result.getResult().toJsonString());
            return result;
        }
        return result;
    }

    /**
     * 文件上传,包含图片,音频,视频,文档等
     */
    public ResponseModel uploadfile(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        // The switch only filters: every listed FILETYPE falls through to the same upload, and any
        // other value returns 9001008 before anything is uploaded.
        switch (rm.getParamBean().getStr("FILETYPE")) {
            case "DOC":
                break;
            case "XLSX":
                break;
            case "PDF":
                break;
            case "AUDIO":
                break;
            case "ICO":
                break;
            case "TXT":
                break;
            case "VIDEO":
                break;
            case "PIC":
                break;
            case "THUMBNAIL":
                break;
            case "CODE":
                break;
            case "OTHER":
                break;
            case "LOG":
                break;
            // 类型不正确:
            default:
                result.setCode("9001008");
                result.setMsg(ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "9001008") + ",参考文件类型:DOC,XLSX,PDF,AUDIO,TXT,VIDEO,PIC,THUMBNAIL,ICO,LOG,QRCODE,OTHER");
                logger.info("文件类型异常:" + result.getMsg());
                return result;
        }
        // uploadFile writes CODE, DATA, RESIDS and DATAS into rtn. They are copied into the
        // response even when it returns false, in which case the failure is only logged.
        DynaBean rtn = new DynaBean();
        // 执行上传动作
        if (!ApiUtil.uploadFile(rm.getRequest(), rm.getParamBean(), rm.getProductBean(), rm.getAppBean(), rtn, rm.getBaseService())) {
            logger.info("文件上传异常:" + rtn.toJsonString());
        }
        result.setCode(rtn.getStr("CODE"));
        result.setData(rtn.get("DATA"));
        result.getResult().set("RESIDS", rtn.get("RESIDS"));
        result.getResult().set("DATAS", rtn.get("DATAS"));
        // 审计日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "UPLOAD");
        return result;
    }

    /**
     * 发送短信验证码
     */
    public ResponseModel telsms(RequestModel rm)
            throws Exception {
        // The order of steps is validate the phone with checkTel, store the code, then send the
        // SMS. An insert failure is printed and rethrown, so no message goes out for a code that
        // was not stored.
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        // 1.检查参数正确性
        if (!ApiUtil.checkTel(rm.getBaseService().getBaseDao(),
                rm.getParamBean(),
                rm.getProductBean(),
                rm.getAppBean(),
                rm.getParamList(),
                result.getResult())) {
            logger.info("发送短信数据异常:请参考:" + result.getResult().toJsonString());
            return result;
        }
        // 随机生成一个4位数的验证码
        String code = SMS_CODE_RANDOM.nextInt(10) + "" + SMS_CODE_RANDOM.nextInt(10) + "" + SMS_CODE_RANDOM.nextInt(10) + "" + SMS_CODE_RANDOM.nextInt(10);//验证码
        // SMSCODE and CREATETIME are placed on the param bean before createMethod builds the rows
        // to insert from it.
        rm.getParamBean().set("SMSCODE", code);
        rm.getParamBean().set("CREATETIME", DateUtils.getTimestamp());
        // 2.插入数据
        List<DynaBean> smsList = ApiUtil.createMethod(rm.getRequest(), rm.getBaseService().getBaseDao(), rm.getParamBean(), rm.getParamJson(),
                rm.getProductBean(), rm.getAppBean());
        try {
            rm.getBaseService().getBaseDao().insertBatList(dbkey, smsList);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // 3.发送短信
        String content = ",为您的注册码，请您在一分钟内完成注册。如非本人操作，请忽略。";

        // The sent text is the code followed by the fixed sentence, addressed to the single number
        // in MOBILEPHONE.
        TelUtil.sendMessage(new String[]{rm.getParamBean().getStr("MOBILEPHONE")}, code + content);
        // 记录日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "TELSMS");
        return result;
    }

    /**
     * 校验短信验证码
     */
    public ResponseModel checksms(RequestModel rm)
            throws Exception {
        // checkTelsms writes its verdict into the result. The result is returned whether or not
        // the check passed, and a failure is only logged.
        ResponseModel result = ResponseModel.getInstance();
        // 1.检查验证码正确性
        if (!ApiUtil.checkTelsms(rm.getBaseService().getBaseDao(),
                rm.getParamBean(),
                rm.getProductBean(),
                rm.getAppBean(),
                rm.getParamList(),
                result.getResult())) {
            // 校验不合法,返回错误的情况
            logger.info("手机短信验证异常:请参考:" + result.getResult().toJsonString());
        }
        return result;
    }

    /**
     * 发送短信
     */
    public ResponseModel sendmsg(RequestModel rm)
            throws Exception {
        ResponseModel result = ResponseModel.getInstance();
        // Sends MESSAGE to MOBILEPHONE with no validation, and logs under the TELSMS tag.
        TelUtil.sendMessage(new String[]{rm.getParamBean().getStr("MOBILEPHONE")}, rm.getParamBean().getStr("MESSAGE"));
        // 记录日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "TELSMS");
        return result;
    }

    /**
     * 应用获取接口,获取应用的详细定义
     */
    public ResponseModel appdetail(RequestModel rm)
            throws SQLException, Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        // APPCODE is a comma-separated list of app codes. When it is absent or exactly *, it is
        // replaced by every APPID linked to the menu PID, either directly through sys_menu or as
        // an item app of such a menu app in sys_applinks.
        String[] appCode = rm.getParamBean().getStr("APPCODE", "*").split(",");
        if (appCode.length == 1 && appCode[0].equals("*")) {
            StringBuffer sb = new StringBuffer("");
            List<DynaBean> appList = rm.getBaseService().findWithQueryNoCache(dbkey,
                    new DynaBean("SYS_APP",
                            "and (appid in (select appid from sys_menu where pid='"
                                    + escapeSqlLiteral(rm.getParamBean().getStr("PID")) + "')"
                                    + " or appid in(select itemapp from sys_applinks where mainapp in (select appid from sys_menu where pid='"
                                    + escapeSqlLiteral(rm.getParamBean().getStr("PID")) + "')))"
                    ));
            for (int i = 0; i < appList.size(); i++) {
                sb.append(appList.get(i).getStr("APPID")).append(",");
            }
            // When no app is found, splitting the empty text yields a single empty code.
            appCode = sb.toString().split(",");
        }
        Map appMap = new HashMap();
        List<Map> appMapList = new ArrayList<Map>();
        for (String appcode : appCode) {
            // Lookup uses the upper-cased code, but the map key keeps the code as given. APPCODE
            // user is looked up as USER and returned under user. Codes with no app are skipped.
            DynaBean appBean = rm.getBaseService().findCachedSysAppByCode(dbkey, appcode.toUpperCase());
            if (appBean != null) {
                appMapList.add(appBean.getValues());
                appMap.put(appcode, appBean.getValues());
            }
        }
        // 记录日志
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), appMapList, "INFO");
        result.getResult().set("DATA", appMap);
        return result;
    }

    /**
     * 列出所有更改记录。
     */
    public ResponseModel changelist(RequestModel rm)
            throws SQLException, Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        HashMap changeMap = new HashMap();
        // Change records are filtered to LOGTIME at or after TIMESTAMP (default 0, meaning all)
        // and to the given PID. AIDS is passed through to each ApiUtil list call.
        String sqlWhere = " and LOGTIME>=" + rm.getParamBean().getLong("TIMESTAMP", 0) + " and PID = '" + escapeSqlLiteral(rm.getParamBean().getStr("PID")) + "' ";
        String aids = rm.getParamBean().getStr("AIDS", "");
        // ACTION MODIFY, REMOVE or CREATE returns only that one list. The match is case-sensitive,
        // so modify falls to the error below.
        switch (rm.getParamBean().getStr("ACTION", "")) {
            case "MODIFY":
                changeMap.put("MODIFY", ApiUtil.modifyList(rm.getBaseService(), rm.getParamBean(), sqlWhere, aids));
                LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "INFO");
                result.getResult().set("DATA", changeMap);
                return result;
            case "REMOVE":
                changeMap.put("REMOVE", ApiUtil.removeList(rm.getBaseService(), rm.getParamBean(), sqlWhere, aids));
                LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "INFO");
                result.getResult().set("DATA", changeMap);
                return result;
            case "CREATE":
                changeMap.put("CREATE", ApiUtil.createList(rm.getBaseService(), rm.getParamBean(), sqlWhere, aids));
                LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "INFO");
                result.getResult().set("DATA", changeMap);
                return result;
            default:
        }

        // An empty ACTION returns all three lists. Any other value returns 40035 with DATA set to
        // an empty map, and is still logged.
        if (rm.getParamBean().getStr("ACTION", "").length() == 0) {
            changeMap.put("MODIFY", ApiUtil.modifyList(rm.getBaseService(), rm.getParamBean(), sqlWhere, aids));
            changeMap.put("REMOVE", ApiUtil.removeList(rm.getBaseService(), rm.getParamBean(), sqlWhere, aids));
            changeMap.put("CREATE", ApiUtil.createList(rm.getBaseService(), rm.getParamBean(), sqlWhere, aids));
        } else {
            // ACTION参数不合法
            result.getResult().setStr("CODE", "40035");
            result.getResult().setStr("MSG", ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "40035") + ",参考:参数ACTION必须为MODIFY,REMOVE,CREATE或为空字符串");
            logger.debug("变更数据异常:参数不合法,请参考:" + result.getResult().toJsonString());
        }
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "INFO");
        result.getResult().set("DATA", changeMap);
        return result;
    }

    /**
     * 获取七牛上传令牌
     */
    public ResponseModel qntoken(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        Cache cache = rm.getBaseService().getBaseDao().getReadCache();
        // All three settings are SYSPARAM entries read from the DAO's read cache, and their
        // PARAMVALUE is used.
        DynaBean access = CacheUtil.getDynaBeanLocKeyTypeCache(cache, "SYSPARAM", "QN_ACCESS_KEY");
        DynaBean secret = CacheUtil.getDynaBeanLocKeyTypeCache(cache, "SYSPARAM", "QN_SECRET_KEY");
        DynaBean bucket = CacheUtil.getDynaBeanLocKeyTypeCache(cache, "SYSPARAM", "QN_BUCKET_NAME");
        // Auth from the imported qiniu library signs an upload token for the bucket with the
        // access and secret keys. It is returned as DATA {uptoken: token}, and no audit line is
        // written.
        Auth auth = Auth.create(access.getStr("PARAMVALUE"), secret.getStr("PARAMVALUE"));
        HashMap<String, String> uptokenMap = new HashMap<>();
        uptokenMap.put("uptoken", auth.uploadToken(bucket.getStr("PARAMVALUE")));
        result.getResult().set("DATA", uptokenMap);
        return result;
    }

    /**
     * 导入Excel
     */
    public ResponseModel importexcel(RequestModel rm)
            throws SQLException, Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        // 执行导入
        try {
            // DATA is whatever the base service's importExcel returns. IO and Excel failures are
            // printed and rethrown, and other exceptions propagate unchanged.
            result.getResult().set("DATA", rm.getBaseService().importExcel(rm.getRequest(), rm.getResponse(), rm.getParamBean()));
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (ExcelException e) {
            e.printStackTrace();
            throw e;
        }
        return result;
    }

    /**
     * 导出Excel
     */
    public ResponseModel exportexcel(RequestModel rm)
            throws SQLException, Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        // DATA is whatever the base service's exportExcel returns. It is given the raw request and
        // response along with the parameters.
        result.getResult().set("DATA", rm.getBaseService().exportExcel(rm.getRequest(), rm.getResponse(), rm.getParamBean()));

        return result;
    }

    /**
     * 设置缓存,子类实现可覆盖此缓存
     * 
     * @param rm
     * @param key
     * @param value
     */
    protected void setCache(RequestModel rm, String key, Object value) throws Exception {
        // Stores the value as JSON under the empty type and the given key, in the write cache.
        // WriteMapNullValue keeps null map entries as null instead of dropping them. login calls
        // this with the token as the key.
        CacheUtil.setTypeCache(rm.getBaseService().getBaseDao().getWriteCache(), "", key, JSON.toJSONString(value, SerializerFeature.WriteMapNullValue));//设置缓存
    }

    /**
     * 读取缓存
     * 
     * @param rm
     * @param key
     * @return
     */
    protected Object getCache(RequestModel rm, String key) throws Exception {
        // Reads from the read cache with the same empty type, so it finds entries written by
        // setCache under the same key.
        return CacheUtil.getTypeCache(rm.getBaseService().getBaseDao().getReadCache(), "", key);//获取缓存
    }

}
