/*
 * Runs two request handlers, each through the request's base service. The first issues one SQL
 * update that sets sys_appfields names from column comments in Oracle's user_col_comments view,
 * limited to the app SYSAPPTEST. The second inserts a SYS_LOG bean, reads rows with it, deletes
 * it, updates it and returns the rows it read. Both print any error and then rethrow it.
 */
package cn.torlezo.service.system;

import cn.torlezo.controllor.RequestModel;
import cn.torlezo.controllor.ResponseModel;
import cn.torlezo.model.DynaBean;
import cn.torlezo.service.ParentService;
import cn.torlezo.util.DateUtils;
import cn.torlezo.util.SyConstant;
import cn.torlezo.util.sql.SQLAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SysappService extends ParentService {

    public ResponseModel modifyFieldsName(RequestModel rm) throws SQLException {
        ResponseModel res = ResponseModel.getInstance();
        // For each field row, the inner subquery looks up the app's main table in sys_app. The
        // outer subquery then takes the comment of that table's column whose name equals
        // fieldcode. A field with no matching column gets a null name.
        String sql = "update " +
                "sys_appfields " +
                "s " +
                "set " +
                "s.fieldname = " +
                "(" +
                "select " +
                "t.comments " +
                "from user_col_comments t " +
                "where t.column_name = s.fieldcode " +
                "and t.table_name = " +
                "(" +
                "select maintable from sys_app a  where a.appid = s.appid" +
                ")" +
                ")" +
                " where appid='SYSAPPTEST'";
        SQLAdapter sqlAdapter = new SQLAdapter();
        sqlAdapter.setSql(sql);
        try {
            rm.getBaseService().getBaseDao()
                    .getSqlMapClient()
                    .update("general.update", sqlAdapter);
        } catch (SQLException e) {
            // A failed update is printed and passed on, so the response reports the failure.
            e.printStackTrace();
            throw e;
        }
        res.setData("成功修改");
        return res;
    }
    public ResponseModel getFieldsCodeFromTable(RequestModel rm) throws Exception {
        ResponseModel res = ResponseModel.getInstance();
        // The constructor receives a condition and a sort order, and APPID plus a fresh UUID ID
        // fill the row to insert.
        DynaBean dynaBean = new DynaBean("SYS_LOG", "AND APPID='SYSAPP'", "APPID desc");
        dynaBean.set("WHERE", "AND 1=1");
        dynaBean.set("APPID", "SYS");
        dynaBean.set("ID", SyConstant.getUUID());

        DateUtils.getStringFromDate(new Date(), "yyyy年MM月");
        List<DynaBean> list = new ArrayList<>();
        list.add(dynaBean);
        try {
            rm.getBaseService().insertBatList(list);

            // The query runs after the insert, so its result can include the new row; delete and
            // updateOne then reuse the same bean.
            List<DynaBean> data = rm.getBaseService().findWithQueryNoCache(dynaBean);
            rm.getBaseService().delete(dynaBean);
            rm.getBaseService().updateOne(dynaBean);
            res.setData(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return res;
    }
}
