/*
 * Builds fifty in-memory rows for the SYS_DATASOURCE table and times the build, and separately
 * turns a table definition into a parameterized insert statement. changeDynamicDB fills a bean
 * list, prints the elapsed time and returns an insert count of zero, since no row is stored.
 */
package cn.torlezo.dynamicdatasource;

import cn.torlezo.controllor.RequestModel;
import cn.torlezo.controllor.ResponseModel;
import cn.torlezo.dao.BaseDao;
import cn.torlezo.model.DynaBean;
import cn.torlezo.service.ParentService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

public class InitDS  extends ParentService {
    
    @Resource(name = "baseDao")
    private BaseDao             baseDao;

    /**
     *  构造50条SYS_DATASOURCE数据并输出耗时，不实际入库
     *  @param rm 请求参数
     * @throws Exception 
     */
    public ResponseModel changeDynamicDB (RequestModel rm) throws Exception {
        ResponseModel rpm = ResponseModel.getInstance();
        // Stays 0 because no bean is persisted; it is both printed and returned as the response
        // data.
        long aend = 0;
        
        long startTime = System.currentTimeMillis();
        DynaBean dynaBean = null;
        List<DynaBean> beanList = new ArrayList<DynaBean>();
        
        for (int i = 1; i <= 50; i++) {
        
                dynaBean = new DynaBean("SYS_DATASOURCE");
                // For i = 3, PID becomes "list-3&&" while DSID is "list-3".
                dynaBean.set("PID", "list-" + i + "&&");
                dynaBean.set("DSID", "list-" + i);
                dynaBean.set("ENABLE", "N");
                beanList.add(dynaBean);    
        }
        
         long diff=System.currentTimeMillis() - startTime;
         // For diff = 61234 ms, min = 1, sec = 61 - 60 = 1 and sss = 61234 - 60000 - 1000 = 234.
         long min=diff/(60*1000);
         long sec=diff/1000-min*60;
         long sss=diff-min*60*1000-sec*1000;
         System.out.println("*******************************"+min+"分"+sec+"秒"+sss+"毫秒"+" - 数据量："+beanList.size()+" 入库数量"+aend);
        
        rpm.setCode("0");
        rpm.setData(aend);
        return rpm;
    }

    /** 
    * 根据DynaBean和表定义信息，获取insert语句
    * @param dynaBeanList 信息
    * @param tableDef 表定义信息
    * @return insert语句
    */
    public static String getInsertSql(List<DynaBean> dynaBeanList, DynaBean tableDef) throws Exception {
      StringBuffer bfField = new StringBuffer("insert into ");
      
      StringBuffer bfValue = new StringBuffer(") values (");
     
      bfField.append(tableDef.get("TABLE_CODE")).append("(");
      
      List<DynaBean> tableFields = (ArrayList<DynaBean>)tableDef.get("ALL_FIELDS");
      
      int fieldCount = tableFields.size();
      
      for (int i = 0; i < fieldCount; i++) {
          DynaBean tableField = tableFields.get(i);
          bfField.append("").append(tableField.get("FIELD_CODE")).append(",");
        
          // BLOB columns get Oracle's empty_blob() instead of a placeholder, so the caller binds
          // one value per non-BLOB field only.
          if(tableField.getStr("FIELD_TYPE").equals("BLOB")){
              bfValue.append("empty_blob(),"); 
         }else{
             bfValue.append("?,");
         }
      }
      
      //去除最后一个逗号
      bfField.setLength(bfField.length() - 1);
      // Fields A (VARCHAR) and B (BLOB) on table T give "insert into T(A,B) values
      // (?,empty_blob())".
      bfValue.setLength(bfValue.length() - 1);

      return bfField.append(bfValue).append(")").toString();
      
  }
}
