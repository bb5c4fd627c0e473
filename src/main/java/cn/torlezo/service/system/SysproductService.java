/*
 * Handles a request by putting its app bean into the response twice, once as the response data and
 * once under the DATA key of the response's result.
 */
package cn.torlezo.service.system;

import cn.torlezo.controllor.RequestModel;
import cn.torlezo.controllor.ResponseModel;
import cn.torlezo.service.ParentService;

public class SysproductService extends ParentService {
    public ResponseModel doAction(RequestModel rm) {
        ResponseModel res = ResponseModel.getInstance();
        rm.getAppBean();
        rm.getBaseService().getBaseDao();
        rm.getData();
        rm.getParamBean();
        rm.getParamJson();
        rm.getParamBean().get("USERINFO");
        res.setData(rm.getAppBean());
        res.getResult().set("DATA",rm.getAppBean());
        return res;
    }

}
