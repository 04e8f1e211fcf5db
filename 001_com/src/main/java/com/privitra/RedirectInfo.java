/*
 * Holds redirection data, such as target, server name, session, credentials, certificate, cookie
 * and token, as strings and raw bytes.
 */
package com.privitra;

import com.privitra.tools.ArrayUtils;

public final class RedirectInfo
{
  public int flags;
  public int sessionId;
  public String targetNetAddress;
  public String serverName;
  public String user;
  public String domain;
  public String pwd;
  public boolean pwdEncrypted;
  public byte tsvUrl[];
  public byte certificate[];
  public byte addresses[];
  public byte cookie[];
  public byte token[];
  public String nonce;

  /**
   * Masks pwd as *** when set, decodes tsvUrl with the platform default charset and gives only the
   * certificate length; cookie, token and nonce are omitted.
   */
  public final String toString()
  {
    return new StringBuilder().append("Redreict info, flags:").append(this.flags).append(" sessionId:").append(this.sessionId).append(" targetNetAddress:").append(this.targetNetAddress).append(" pwdEncrypted:").append(this.pwdEncrypted).append(" user:").append(this.user).append(" pwd:").append(this.pwd == null ? "null" : "***").append(" domain:").append(this.domain).append(" tsvUrl:").append(this.tsvUrl == null ? "" : new String(this.tsvUrl)).append(" addresses:").append(ArrayUtils.join(null, ",")).append(" certLen:").append(this.certificate == null ? 0 : this.certificate.length).toString();
  }
}
