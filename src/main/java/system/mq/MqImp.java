/*
 * Publishes one business message to a RabbitMQ queue. The source, ids, action, data rows and
 * request parameters are collected into one JSON object. A new connection is then opened from the
 * host, port, credentials and queue named in the mq.* settings, the message is sent, and the
 * connection is closed.
 */
package system.mq;

import cn.torlezo.model.DynaBean;
import cn.torlezo.util.SyConstant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 向RabbitMQ上报业务数据:队列、服务器取自设置项 mq.*
 */
public class MqImp {

	public static void sendRabbitMq(String source, String pid, String aid, String act, JSONArray data,
			DynaBean paramBean) throws Exception {
		// LinkedHashMap keeps insertion order, so the JSON fields come out as SOURCE, PID, AID,
		// ACT, DATA, PARAMS, and WriteMapNullValue keeps any null ones.
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("SOURCE", source);
		message.put("PID", pid);
		message.put("AID", aid);
		message.put("ACT", act);
		message.put("DATA", data);
		message.put("PARAMS", paramBean.getValues());
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(SyConstant.getSetting("mq.host"));
		// A non-numeric mq.port setting throws NumberFormatException here, before any connection
		// is tried.
		factory.setPort(Integer.parseInt(SyConstant.getSetting("mq.port")));
		factory.setUsername(SyConstant.getSetting("mq.username"));
		factory.setPassword(SyConstant.getSetting("mq.password"));
		String queue = SyConstant.getSetting("mq.queue");
		try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
			// Declares the queue durable, non-exclusive and not auto-deleted. Publishing to the
			// default exchange with the queue name as routing key delivers the message straight to
			// that queue.
			channel.queueDeclare(queue, true, false, false, null);
			channel.basicPublish("", queue, null,
					JSON.toJSONString(message, SerializerFeature.WriteMapNullValue).getBytes("UTF-8"));
		}
	}
}
