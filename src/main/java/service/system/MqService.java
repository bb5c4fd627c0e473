package service.system;

import cn.torlezo.controllor.RequestModel;
import cn.torlezo.controllor.ResponseModel;
import cn.torlezo.model.DynaBean;
import cn.torlezo.service.ParentService;

import com.alibaba.fastjson.JSONArray;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import system.mq.MqImp;

public class MqService extends ParentService {

	private final Log logger = LogFactory.getLog(MqService.class);

    public MqService() {
        super();
    }

    /**
     *  上报业务数据
     *  @param re 请求参数
     */
    public ResponseModel sendRabbitMq (RequestModel re) throws Exception {
        //获取返回实例
        ResponseModel rm = ResponseModel.getInstance();
        try {
            //获取请求参数
            DynaBean paramBean = re.getParamBean();
            //参数pid
            String pid = (String)paramBean.get("PID");
            // A non-String value throws a ClassCastException. It is logged and passed on, so the
            // call reports the failure.
            String aid = (String)paramBean.get("AID");
            String action = (String)paramBean.get("ACT");
            JSONArray jsonArray = re.getParamJson();
            // Always sends with the source tag "CLIENT", along with the whole parameter bean and
            // JSON body.
            MqImp.sendRabbitMq("CLIENT", pid, aid, action, jsonArray, paramBean);
        } catch (Exception e) {
            logger.error("上报业务数据失败", e);
            throw e;
        }
        // Returns code "0" once the send above succeeded.
        rm.setCode("0");
        rm.setMsg("");
        rm.setData("");
        return rm;
    }

    /**
     *  读取请求参数PID，返回空结果
     *  @param re 请求参数
     */
    public ResponseModel getRabbitMq (RequestModel re) {
        // Always answers code "0" with empty message and data, whatever PID holds.
        ResponseModel rm = ResponseModel.getInstance();
        try {
            //获取请求参数
            DynaBean paramBean = re.getParamBean();
            //参数pid
            String s = (String)paramBean.get("PID");
        } catch (Exception e) {

        }
        rm.setCode("0");
        rm.setMsg("");
        rm.setData("");
        return rm;
    }

}
