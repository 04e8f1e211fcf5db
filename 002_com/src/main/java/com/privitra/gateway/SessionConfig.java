package com.privitra.gateway;

import com.privitra.MonitorList;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.StringUtil;

import java.net.Socket;

/**
 * 表示从ts-client传入的一个会话配置（这些可以从客户端文件中读取，也可以直接设置）
 * 
 */
public class SessionConfig {
  /**
   * 用户名
   */
  public String username = ""; // user name

  /**
   * 域
   */
  public String domain = "";
  /**
   * 服务器地址
   */
  public String server; // rdp server
  /**
   * 端口
   */
  public int port = 3389;

  /**
   * 自动重连
   */
  public boolean autoReconnect = true;
  /**
   * 影子会话
   */
  public boolean shadowing = true;
  /**
   * 远程桌面控制
   */
  public boolean displayControl=false;

  /**
   * 设置记录会话
   */
  public int sessionRecord = 0;

  public int width=0;
  public int height=0;
  public MonitorList monitors;
  public int monitor=-1;
  /**
   * mac address
   */
  public String mac;
  /**
   * 本机Mac地址
   */
  public String macIP; //本机Mac地址

  /**
   * 用于网关和ts-client的通信
   */
  public String gatewaySessionId;   //用于网关和ts-client的通信
  public String recordingFileName;  //录屏文件名
  public String gatewayAddr;    //网关地址
  public String userEmailAddress;   //用户邮箱地址
  public String releaseDelay;
  public int portCheckTimes;
  public int portCheckInterval;

  public String protocolVersion;
  public String localBindAddr;
  /**
   * CredSSP model
   */
  public static final int CREDSSP_FALSE=0;
  public static final int CREDSSP_TRUE=1;
  public static final int CREDSSP_AUTO=2;
  public static final int CREDSSP_ENFORCE=3;
  /**
   * Starts at CREDSSP_FALSE, while parseCredSSPValue turns a null into CREDSSP_TRUE.
   */
  public int useCredSSP=CREDSSP_FALSE;
  public Socket sourceSocket;
  public String id;

  /**
   * 密码为空时，是否仅对信任证书建立连接
   */
  public boolean trustCertOnly;

  public boolean isUser(String user, String domain)
  {
    if (user != null) {
      int slash = user.indexOf("\\");
      // "CORP\alice" splits into domain "CORP" and user "alice", replacing the domain argument; a
      // leading backslash (index 0) is not split.
      if (slash > 0) {
        domain = user.substring(0, slash);
        user = user.substring(slash + 1);
      }
    }
    return StringUtil.equals(user, this.username, true) &&
           StringUtil.equals(domain, this.domain, true);
  }

  public static int parseCredSSPValue(String credSSP)
  {
    // A missing value selects CREDSSP_TRUE, the same as "true" or "on".
    if(credSSP==null){
      return CREDSSP_TRUE;
    }
    if("true".equals(credSSP) || "on".equals(credSSP)){
      return CREDSSP_TRUE;
    }else if("auto".equals(credSSP)){
      return CREDSSP_AUTO;
    }else if("false".equals(credSSP)){
      return CREDSSP_FALSE;
    }else if("enforce".equals(credSSP)){
      return CREDSSP_ENFORCE;
    }
    // Any other text is read as a number, so "3" gives 3, equal to CREDSSP_ENFORCE; the result is
    // not checked against the range 0 to 3.
    return NumberUtil.parseInt(credSSP);
  }

}
