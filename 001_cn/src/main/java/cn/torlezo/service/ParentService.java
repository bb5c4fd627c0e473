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

public class ParentService implements ServiceListener {
    private static final SecureRandom SMS_CODE_RANDOM = new SecureRandom();

    // 转义SQL字符串字面量中的单引号
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public ResponseModel listinfo(RequestModel rm)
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
        List<Map> resultList = rm.getBaseService().getBaseDao().findWithQueryNoCacheMap(dbkey, queryBean);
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

    public ResponseModel info(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        List<Map> resultList = null;
        Map map = ApiUtil.checkInfoScene(rm.getBaseService(), rm.getBaseService().getBaseDao().getReadCache(), rm.getAppBean(), rm.getParamBean());
        if (map == null) {
            String sqlwhere = ApiUtil.queryMethod(rm.getBaseService().getBaseDao(),
                    rm.getParamBean(),
                    rm.getProductBean(),
                    rm.getAppBean(),
                    rm.getParamList());
            DynaBean queryBean = new DynaBean(rm.getAppBean().getStr("MAINTABLE"), sqlwhere);
            if (rm.getParamBean().getStr("SELECT", "").length() != 0) {
                queryBean.setStr("SELECT", rm.getParamBean().getStr("SELECT"));
            }
            resultList = rm.getBaseService().getBaseDao().findWithQueryMap(dbkey, queryBean);
            if (resultList.size() > 0) {
                if (rm.getParamBean().getStr("ACT").equals("INFOLIST")) {
                    ApiUtil.detailList(rm.getBaseService(), rm.getProductBean(), rm.getAppBean(), rm.getParamBean(), resultList.get(0));
                }
            } else {
                resultList = new ArrayList<Map>();
                resultList.add(new HashMap());
            }
        } else {
            resultList = new ArrayList<Map>();
            resultList.add(map);
        }
        result.getResult().set("DATA", resultList.get(0));
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), resultList, "INFO");
        return result;
    }

    public ResponseModel infolist(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        List<Map> resultList = null;
        Map map = ApiUtil.checkInfoScene(rm.getBaseService(), rm.getBaseService().getBaseDao().getReadCache(), rm.getAppBean(), rm.getParamBean());
        if (map == null) {
            String sqlwhere = ApiUtil.queryMethod(rm.getBaseService().getBaseDao(),
                    rm.getParamBean(),
                    rm.getProductBean(),
                    rm.getAppBean(),
                    rm.getParamList());
            DynaBean queryBean = new DynaBean(rm.getAppBean().getStr("MAINTABLE"), sqlwhere);
            if (rm.getParamBean().getStr("SELECT", "").length() != 0) {
                queryBean.setStr("SELECT", rm.getParamBean().getStr("SELECT"));
            }
            resultList = rm.getBaseService().getBaseDao().findWithQueryMap(dbkey, queryBean);
            if (resultList.size() > 0) {
                if (rm.getParamBean().getStr("ACT").equals("INFOLIST")) {
                    ApiUtil.detailList(rm.getBaseService(), rm.getProductBean(), rm.getAppBean(), rm.getParamBean(), resultList.get(0));
                }
            } else {
                resultList = new ArrayList<Map>();
                resultList.add(new HashMap());
            }
        } else {
            resultList = new ArrayList<Map>();
            resultList.add(map);
        }
        result.getResult().set("DATA", resultList.get(0));
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), resultList, "INFO");
        return result;
    }

    public ResponseModel count(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        result.getResult().set("DATA", rm.getBaseService().findCountWithQuery(dbkey,
                new DynaBean(rm.getBaseService().findSysAppByCode(dbkey, rm.getParamBean().getStr("APPCODE")).getStr("MAINTABLE"),
                        " and " + rm.getParamBean().getStr("WHERE", "1=1"))));

        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "LISTINFO");
        return result;
    }

    public ResponseModel create(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();

        if (!ApiUtil.checkData(rm.getParamJson(), rm.getParamBean(), result.getResult(), rm.getBaseService().getBaseDao())) {
            logger.info("插入数据异常:参数不合法,请参考:" + result.getResult().toJsonString());
            return result;
        }
        List<DynaBean> insertBeanList = ApiUtil.createMethod(rm.getRequest(), rm.getBaseService().getBaseDao(), rm.getParamBean(), rm.getParamJson(),
                rm.getProductBean(), rm.getAppBean());
        if (!ApiUtil.checkKey(dbkey, rm.getBaseService().getBaseDao(), rm.getAppBean(), insertBeanList, result.getResult())) {
            logger.info("插入数据异常:主键不合法,请参考:" + result.getResult().toJsonString());
            return result;
        }
        rm.getBaseService().getBaseDao().insertBatList(dbkey, insertBeanList);


        result.getResult().set("DATA", ApiUtil.createBackParam(rm.getBaseService().getBaseDao(), insertBeanList, rm.getParamList()));
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), insertBeanList, "CREATE");
        return result;
    }

    public ResponseModel remove(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        String str = " and 1!=1 ";
        if (rm.getParamJson().size() > 0) {
            str = " and ID in ('";
            for (int i = 0; i < rm.getParamJson().size(); i++) {
                JSONObject obj = rm.getParamJson().getJSONObject(i);
                if (obj.containsKey("ID")) {
                    String idValue = obj.getString("ID");
                    if (idValue.startsWith("[")) {
                        if (idValue.length() > 4) {
                            String[] temp = idValue.substring(2, idValue.length() - 2).split(",");
                            for (int j = 0; j < temp.length; j++) {
                                str = str + temp[j] + "','";
                            }
                        }
                    } else {
                        str = str + obj.getString("ID") + "','";
                    }
                }
            }
            if (!str.equals(" and 1!=1 "))
                str = str + "')";
            if (str.equals(" and ID in ('')"))
                str = "";
        }
        if (rm.getParamJson().size() > 0) {
            StringBuffer sqlstr = new StringBuffer(" and (");
            for (int i = 0; i < rm.getParamJson().size(); i++) {
                JSONObject obj = rm.getParamJson().getJSONObject(i);
                if (obj.containsKey("WHERE")) {
                    sqlstr.append("(").append(obj.getString("WHERE")).append(") or ");
                }
            }
            if (sqlstr.length() > 6) {
                sqlstr.setLength(sqlstr.length() - 3);
                sqlstr.append(")");
                str = str + sqlstr.toString();
            }

        }
        DynaBean delBean = new DynaBean(rm.getAppBean().getStr("MAINTABLE"), str.length() == 0 ? " and 1!=1 " : str);
        rm.getBaseService().getBaseDao().delete(dbkey, delBean);
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), delBean, "REMOVE");
        return result;
    }

    public ResponseModel update(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        if (!ApiUtil.checkData(rm.getParamJson(), rm.getParamBean(), result.getResult(), rm.getBaseService().getBaseDao())) {
            logger.info("更新数据异常:参数不合法,请参考:" + result.getResult().toJsonString());
            return result;
        }
        List<DynaBean> saveList = ApiUtil.updateMethod(rm.getBaseService().getBaseDao(), rm.getParamBean(),
                rm.getParamJson(), rm.getProductBean(), rm.getAppBean());
        long count = rm.getBaseService().getBaseDao().updateList(dbkey, saveList);
        if (count != 0) {
            List<Map> mapList = new ArrayList<Map>();
            for (DynaBean d : saveList) {
                mapList.add(d.getValues());
            }
            result.getResult().set("DATA", mapList);
            LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), saveList, "UPDATE");
            return result;
        } else {
            result.getResult().setStr("CODE", "40117");
            result.getResult().set("MSG", ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "40117") + ",请核验条件是否正确。");
            return result;
        }

    }

    public ResponseModel resetpwd(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        if (!ApiUtil.checkUser(rm.getBaseService().getBaseDao(),
                rm.getParamBean(),
                rm.getProductBean(),
                rm.getAppBean(),
                rm.getParamList(),
                result.getResult(), true)) {
            logger.info("重置密码:请参考:" + result.getResult().toJsonString());
            return result;
        }
        ApiUtil.resetPsw(rm.getBaseService().getBaseDao(),
                rm.getParamBean(),
                rm.getProductBean(),
                rm.getAppBean(),
                rm.getParamList(),
                result.getResult());
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "RESETPWD");
        return result;
    }

    public ResponseModel register(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        String action = rm.getParamBean().getStr("ACT");
        if (action.equals("REGISTER")) {
            if (!ApiUtil.checkUser(rm.getBaseService().getBaseDao(),
                    rm.getParamBean(),
                    rm.getProductBean(),
                    rm.getAppBean(),
                    rm.getParamList(),
                    result.getResult(), false)) {
                logger.info("注册异常:请参考:" + result.getResult().toJsonString());
                return result;
            }
            ApiUtil.register(rm.getBaseService().getBaseDao(),
                    rm.getParamBean(),
                    rm.getProductBean(),
                    rm.getAppBean(),
                    rm.getParamList(),
                    result.getResult());
            LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "REGISTER");
        }
        return result;
    }

    public ResponseModel login(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        String action = rm.getParamBean().getStr("ACT");
        if (action.equals("LOGIN")) {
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
        String token = ApiUtil.login(rm.getBaseService().getBaseDao(), rm.getParamBean());
        result.getResult().set("TOKEN", token);
        rm.getParamBean().setStr("LISTDETAIL", "[{'AID':'SYSCOMPANY','PAGESIZE':'1','PAGENUM':'1'},{'AID':'SYSPERSON','PAGESIZE':'1','PAGENUM':'1'},{'AID':'SYSROLE','PAGESIZE':'1','PAGENUM':'1'}]");
        ApiUtil.detailList(rm.getBaseService(), rm.getProductBean(), rm.getAppBean(), rm.getParamBean(), (Map) result.getResult().get("DATA"));
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "LOGIN");

        if (rm.getBaseService().getBaseDao().getWriteCache().getEnUsed()) {
            setCache(rm, token, result.getResult().get("DATA"));
        }
        return result;
    }

    public ResponseModel logout(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        ApiUtil.logout(rm.getBaseService().getBaseDao(), rm.getParamBean().getStr("TOKEN"));
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "LOGOUT");
        return result;
    }

    public ResponseModel upload(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        if (!ApiUtil.checkUpload(rm.getBaseService(), rm.getParamBean(), result.getResult())) {
            return result;
        }
        if (!ApiUtil.upload(rm.getRequest(), rm.getParamBean(), rm.getProductBean(), rm.getAppBean(), result.getResult(), rm.getBaseService()))
            return result;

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


    public ResponseModel execsql(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        JSONObject sqlObj = null;
        if (rm.getParamJson().size() > 0) {
            sqlObj = rm.getParamJson().getJSONObject(0);
            String sqlKey = sqlObj.getString("KEY");
            List<DynaBean> sqlList = rm.getBaseService().findWithQueryNoCache("", new DynaBean("SYS_SQLEXECUTE", " and SQLKEY='" + escapeSqlLiteral(sqlKey) + "'"));
            for (DynaBean sqlBean : sqlList) {
                String sql = sqlBean.getStr("SQLVALUE", "");
                if (!sql.trim().toUpperCase().startsWith("SELECT") && !sql.trim().startsWith(":{")) {
                    result.getResult().setStr("CODE", "40039");
                    result.getResult().setStr("MSG", ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "40039")
                            + ",只支持select查询，提供的是" + sql);
                    logger.info("sql执行器异常:" + result.getResult().toJsonString());
                    return result;
                }

                JSONArray jsonArray = sqlObj.getJSONArray("VALUE");
                String[] parts = (sql + " ").split("}");
                if (!(parts.length == 0) && parts.length - 1 != jsonArray.size()) {
                    result.getResult().setStr("CODE", "41002");
                    result.getResult().setStr("MSG", ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "41002")
                            + ",提供的是" + jsonArray.toJSONString());
                    logger.info("sql执行器异常:" + result.getResult().toJsonString());
                    return result;
                }

                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject sqlobj = jsonArray.getJSONObject(i);
                    String paramValue = sqlobj.getString("PARAMVALUE");
                    if (sql.trim().startsWith(":{") && !paramValue.toUpperCase().startsWith("SELECT")) {
                        result.getResult().setStr("CODE", "40039");
                        result.getResult().setStr("MSG", ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "40039")
                                + ",只支持select查询,提供的是" + paramValue);
                        logger.info("sql执行器异常:" + result.getResult().toJsonString());
                        return result;
                    }
                    sql = sql.replace(":{" + sqlobj.getString("PARAMKEY") + "}", paramValue);
                }
                sqlBean.setStr("SQL", sql);
                sqlBean.setStr("TABLE_CODE", "SYS_SQLEXECUTE");
                List<Map> mapList = rm.getBaseService().getBaseDao().findWithQueryMap(dbkey, sqlBean);
                result.getResult().set("DATA", mapList);
                LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), sql, "UPLOAD");
            }
        } else {
            result.getResult().setStr("CODE", "40039");
            result.getResult().setStr("MSG", ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "40039")
                    + ",没有任何参数");
            logger.info("sql执行器异常:" + result.getResult().toJsonString());
            return result;
        }
        return result;
    }

    public ResponseModel uploadfile(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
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
            default:
                result.setCode("9001008");
                result.setMsg(ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "9001008") + ",参考文件类型:DOC,XLSX,PDF,AUDIO,TXT,VIDEO,PIC,THUMBNAIL,ICO,LOG,QRCODE,OTHER");
                logger.info("文件类型异常:" + result.getMsg());
                break;
        }
        DynaBean rtn = new DynaBean();
        if (!ApiUtil.uploadFile(rm.getRequest(), rm.getParamBean(), rm.getProductBean(), rm.getAppBean(), rtn, rm.getBaseService())) {
            logger.info("文件上传异常:" + rtn.toJsonString());
        }
        result.setCode(rtn.getStr("CODE"));
        result.setData(rtn.get("DATA"));
        result.getResult().set("RESIDS", rtn.get("RESIDS"));
        result.getResult().set("DATAS", rtn.get("DATAS"));
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "UPLOAD");
        return result;
    }

    public ResponseModel telsms(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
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
        rm.getParamBean().set("SMSCODE", code);
        rm.getParamBean().set("CREATETIME", DateUtils.getTimestamp());
        List<DynaBean> smsList = ApiUtil.createMethod(rm.getRequest(), rm.getBaseService().getBaseDao(), rm.getParamBean(), rm.getParamJson(),
                rm.getProductBean(), rm.getAppBean());
        try {
            rm.getBaseService().getBaseDao().insertBatList(dbkey, smsList);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        String content = ",为您的注册码，请您在一分钟内完成注册。如非本人操作，请忽略。";
        String contentAuthCode = String.valueOf(code);

        TelUtil.sendMessage(new String[]{rm.getParamBean().getStr("MOBILEPHONE")}, contentAuthCode + content);
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "TELSMS");
        return result;
    }

    public ResponseModel checksms(RequestModel rm)
            throws Exception {
        ResponseModel result = ResponseModel.getInstance();
        if (!ApiUtil.checkTelsms(rm.getBaseService().getBaseDao(),
                rm.getParamBean(),
                rm.getProductBean(),
                rm.getAppBean(),
                rm.getParamList(),
                result.getResult())) {
            logger.info("手机短信验证异常:请参考:" + result.getResult().toJsonString());
        }
        return result;
    }

    public ResponseModel sendmsg(RequestModel rm)
            throws Exception {
        ResponseModel result = ResponseModel.getInstance();
        TelUtil.sendMessage(new String[]{rm.getParamBean().getStr("MOBILEPHONE")}, rm.getParamBean().getStr("MESSAGE"));
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "TELSMS");
        return result;
    }

    public ResponseModel appdetail(RequestModel rm)
            throws SQLException, Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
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
            appCode = sb.toString().split(",");
        }
        Map appMap = new HashMap();
        List<Map> appMapList = new ArrayList<Map>();
        for (String appcode : appCode) {
            DynaBean appBean = rm.getBaseService().findSysAppByCode11(dbkey, appcode.toUpperCase());
            if (appBean != null) {
                appMapList.add(appBean.getValues());
                appMap.put(appcode, appBean.getValues());
            }
        }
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
        String sqlWhere = " and LOGTIME>=" + rm.getParamBean().getLong("TIMESTAMP", 0) + " and PID = '" + escapeSqlLiteral(rm.getParamBean().getStr("PID")) + "' ";
        String aids = rm.getParamBean().getStr("AIDS", "");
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

        if (rm.getParamBean().getStr("ACTION", "").length() == 0) {
            changeMap.put("MODIFY", ApiUtil.modifyList(rm.getBaseService(), rm.getParamBean(), sqlWhere, aids));
            changeMap.put("REMOVE", ApiUtil.removeList(rm.getBaseService(), rm.getParamBean(), sqlWhere, aids));
            changeMap.put("CREATE", ApiUtil.createList(rm.getBaseService(), rm.getParamBean(), sqlWhere, aids));
        } else {
            result.getResult().setStr("CODE", "40035");
            result.getResult().setStr("MSG", ApiUtil.getBackName(rm.getBaseService().getBaseDao(), "40035") + ",参考:参数ACTION必须为MODIFY,REMOVE,CREATE或为空字符串");
            logger.debug("变更数据异常:参数不合法,请参考:" + result.getResult().toJsonString());
        }
        LogUtil.logAppDetail(rm.getParamBean(), rm.getAppBean().getStr("AID"), rm.getInterfaceBean(), null, "INFO");
        result.getResult().set("DATA", changeMap);
        return result;
    }

    public ResponseModel qntoken(RequestModel rm)
            throws Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        Cache cache = rm.getBaseService().getBaseDao().getReadCache();
        DynaBean access = CacheUtil.getDynaBeanLocKeyTypeCache(cache, "SYSPARAM", "QN_ACCESS_KEY");
        DynaBean secret = CacheUtil.getDynaBeanLocKeyTypeCache(cache, "SYSPARAM", "QN_SECRET_KEY");
        DynaBean bucket = CacheUtil.getDynaBeanLocKeyTypeCache(cache, "SYSPARAM", "QN_BUCKET_NAME");
        Auth auth = Auth.create(access.getStr("PARAMVALUE"), secret.getStr("PARAMVALUE"));
        HashMap<String, String> uptokenMap = new HashMap<>();
        uptokenMap.put("uptoken", auth.uploadToken(bucket.getStr("PARAMVALUE")));
        result.getResult().set("DATA", uptokenMap);
        return result;
    }

    public ResponseModel importexcel(RequestModel rm)
            throws SQLException, Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        try {
            result.getResult().set("DATA", rm.getBaseService().importExcel(rm.getRequest(), rm.getResponse(), rm.getParamBean()));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ExcelException e) {
            e.printStackTrace();
        }
        return result;
    }

    public ResponseModel exportexcel(RequestModel rm)
            throws SQLException, Exception {
        String dbkey = rm.getParamBean().getStr("KEY");
        ResponseModel result = ResponseModel.getInstance();
        result.getResult().set("DATA", rm.getBaseService().exportExcel(rm.getRequest(), rm.getResponse(), rm.getParamBean()));

        return result;
    }

    protected void setCache(RequestModel rm, String key, Object value) throws Exception {
        CacheUtil.setTypeCache(rm.getBaseService().getBaseDao().getWriteCache(), "", key, JSON.toJSONString(value, SerializerFeature.WriteMapNullValue));//设置缓存
    }

    protected Object getCache(RequestModel rm, String key) throws Exception {
        return CacheUtil.getTypeCache(rm.getBaseService().getBaseDao().getReadCache(), "", key);//获取缓存
    }

}
