/*
 * Declares the callback that records HTTP monitoring events. The constants give the single event
 * type and the keys a caller puts in the attribute map.
 */
package com.privitra.http.handler;

import java.util.Map;

public interface HttpMonitorHandlerInterface {
	 static final int EVENT_TYPE_ATTACK     = 0x0001;
	 static final String ATTR_NAME_ERROR_MSG = "errMsg";
	 static final String ATTR_NAME_CLIENT_IP = "clientIP";
	 static final String ATTR_NAME_REQ_PATH  = "reqPath";

	/**
	 * 记录HTTP协议相关的一些事件信息
	 * 
	 * @param eventType
	 *            事件类型
	 * @param attributes
	 *            其他属性的键值对，包括errMsg_错误信息，clientIP_客户端IP，reqPath_请求路径。
	 * @param when_ms
	 *            事件发生时的时间（毫秒）
	 */
	public void record(int eventType, Map<String,String> attributes, long when_ms);
}
