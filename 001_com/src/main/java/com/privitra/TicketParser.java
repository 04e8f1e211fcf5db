/*
 * Reads a ticket string by substring search for name="value" attributes, filling host, routing,
 * session and credential fields. parseTicket must run first: it takes the RCTICKET form (mode 1)
 * or the <E> form (mode 2), and buildCredentialString then combines userName with a value derived
 * from password and passStub. Lookups share lastIndex, so their call order decides where each
 * search starts.
 */
package com.privitra;

import com.privitra.tools.DataUtil;
import com.privitra.tools.Hex;
import com.privitra.tools.NumberUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class TicketParser
{
  public String passStub;
  private String loginTicket;
  public String extraInfo;
  public String rcTicket;
  public int ticketMode;
  public String password;
  public HostEntry hosts[];
  private String userName;
  private String serverInfo;
  public String clientId;
  public String routingToken;
  private boolean ticketEncrypted;
  public int sessionId;
  private long dtStart;
  private int dtLength;
  private int extraLength;
  private String keyHash;
  public RedirectInfo redirectInfo;
  /**
   * Closing-quote position of the last found attribute, -1 if its quote was missing; a name not
   * found leaves it unchanged.
   */
  private int lastIndex = 0;
  private static final Logger LOGGER = Logger.getLogger(TicketParser.class.getName());

  /**
   * Returns the quoted value of name="..." found from fromIndex on and
   * remembers the position of the closing quote in lastIndex.
   */
  private final String extractAttribute(String input, String name, int fromIndex)
  {
    String targetName = name + "=\"";

    int i = input.indexOf(targetName, fromIndex);
    if (i == -1) return null;

    int beginIndex = i + targetName.length();
    // 34 is '"'. Example: in USERNAME="bob" the value starts at b and lastIndex stops at the quote
    // after it.
    this.lastIndex = input.indexOf(34, beginIndex);
    return this.lastIndex == -1 ? null : input.substring(beginIndex, this.lastIndex);
  }

  public final void parseTicket(String ticket, String host) throws SAXException, IOException, ParserConfigurationException
  {
    // Starts at offset 40, so an earlier USERNAME is missed; a ticket of 40 characters or fewer
    // gives null.
    this.userName = extractAttribute(ticket, "USERNAME", 40);
    // Each search starts after the previous closing quote, so RCTICKET is found only after
    // USERNAME and any LHTICKET.
    this.loginTicket = extractAttribute(ticket, "LHTICKET", this.lastIndex + 1);
    this.rcTicket = extractAttribute(ticket, "RCTICKET", this.lastIndex + 1);
    this.ticketMode = 1;
    if (this.rcTicket != null) {
      // The RC ticket needs at least 8 comma fields; field 2 lists host:port entries separated by
      // ';', each split at its last ':'.
      String array[] = this.rcTicket.split(",");
      String[] eps = array[2].split(";");
      this.hosts = new HostEntry[eps.length];
      for (int i = 0; i < this.hosts.length; i++) {
        String ep = eps[i];
        int pos = ep.lastIndexOf(":");
        // Splitting at the last ':' keeps colons in the host: "fe80::1:3389" gives host fe80::1,
        // port 3389.
        this.hosts[i] = new HostEntry(ep.substring(0, pos), NumberUtil.parseInt(ep.substring(pos + 1)));
      }

      // Sorting precedes the override, so with a host argument all entries share that host but
      // keep their sorted ports.
      sortHosts(this.hosts);
      overrideHostName(this.hosts, host);

      this.routingToken = array[4];
      this.serverInfo = array[7];
      this.ticketEncrypted = "1".equals(extractAttribute(ticket, "RCTICKETENCRYPTED", this.lastIndex + 1));
      this.dtStart = Long.parseLong(extractAttribute(ticket, "DtStart", 0));
      this.dtLength = NumberUtil.parseInt(extractAttribute(ticket, "DtLength", 0));
      this.passStub = extractAttribute(ticket, "PassStub", 0);
      this.extraLength = NumberUtil.parseInt(extractAttribute(ticket, "L", 0));
      return;
    }
    if (ticket.indexOf("<E>") != -1) {
      this.keyHash = extractAttribute(ticket, "KH", 0);
      this.clientId = extractAttribute(ticket, "ID", 0);
      // SID is read after ID's quote; a value above Integer.MAX_VALUE wraps in the int cast, e.g.
      // 4294967295 becomes -1.
      this.sessionId = ((int) Long.parseLong(extractAttribute(ticket, "SID", this.lastIndex), 10));
      ArrayList eps = new ArrayList();
      String port;
      // Pairs each P with the next N after it until no P remains: P="3389" N="h1" P="3390" N="h2"
      // gives h1:3389, h2:3390.
      while ((port = extractAttribute(ticket, "P", this.lastIndex)) != null) {
        String h = extractAttribute(ticket, "N", this.lastIndex);
        eps.add(new HostEntry(h, NumberUtil.parseInt(port)));
      }
      this.hosts = ((HostEntry[])eps.toArray(new HostEntry[eps.size()]));
      this.ticketMode = 2;
      sortHosts(this.hosts);
      overrideHostName(this.hosts, host);
      return;
    }

    throw new RuntimeException("No LHTICKET or RCTICKET found");
  }

  /**
   * Null for a missing or empty passStub; otherwise keys Rc4StreamCipher with the MD5 of password
   * in UTF-16LE, encrypts a 32-bit little-endian byte count plus the UTF-16LE stub, and returns
   * uppercase hex. A 3-character stub gives 10 bytes, 20 hex digits.
   */
  private String computePassword() throws UnsupportedEncodingException, NoSuchAlgorithmException {
    if ((this.passStub == null) || (this.passStub.length() == 0))
      return null;

    byte pwdBytes[] = this.password.getBytes("UTF-16LE");
    MessageDigest digest = MessageDigest.getInstance("MD5");
    digest.update(pwdBytes);
    pwdBytes = digest.digest();

    Rc4StreamCipher cipher = new Rc4StreamCipher();
    cipher.setKey(pwdBytes);

    byte stubBytes[] = passStub.getBytes("UTF-16LE");
    pwdBytes = new byte[stubBytes.length + 4];
    DataUtil.setLittleEndian32(pwdBytes, 0, stubBytes.length);
    System.arraycopy(stubBytes, 0, pwdBytes, 4, stubBytes.length);

    cipher.crypt(pwdBytes, 0, pwdBytes.length, pwdBytes, 0);
    return new String(Hex.encodeHex(pwdBytes)).toUpperCase();
  }

  /**
   * Mode 2 gives an empty string; otherwise NAME and PASS parts are concatenated, each prefixed
   * with key-plus-value length and ';', e.g. user bob gives "8;NAME=bob", a 20-digit password adds
   * "25;PASS=" and the digits.
   */
  public final String buildCredentialString() {
    if (this.ticketMode == 2) {
      return "";
    }

    StringBuilder sb = new StringBuilder();

    sb.append(this.userName.length() + 5);
    sb.append(";");
    sb.append("NAME=");
    sb.append(this.userName);

    String password = null;
    try {
      // Any failure, including an unset password, is logged and PASS is left out instead of
      // aborting.
      password = computePassword();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }
    if (password != null) {
      sb.append(password.length() + 5);
      sb.append(";");
      sb.append("PASS=");
      sb.append(password);
    }

    return sb.toString();
  }

  /**
   * Orders IPv4 addresses first, then host names, and addresses containing ':' last.
   */
  private final static void sortHosts(HostEntry hosts[]) {
    Arrays.sort(hosts, new Comparator() {
      public final int compare(Object a, Object b) {
        // Each octet alternative accepts 0 to 255 without leading zeros: 255 matches, 256 and 01
        // do not.
        String regexIp = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
        HostEntry e1 = (HostEntry)a;
        HostEntry e2 = (HostEntry)b;

        if (e1.host.indexOf(":") != -1) {
          if (e2.host.indexOf(":") != -1)
            return 0;
          return 1;
        }
        if (e2.host.indexOf(":") != -1) {
          return -1;
        }

        if (e1.host.matches(regexIp)) {
          if (!(e2.host.matches(regexIp)))
            return -1;
        }
        else if (e2.host.matches(regexIp)) {
          return 1;
        }

        return 0;
      }
    });
  }

  /**
   * Replaces the host of every entry with the given one, if it is set.
   */
  private static final void overrideHostName(HostEntry hosts[], String host)
  {
    if ((host != null) && (host.length() > 0))
      for (HostEntry ep : hosts)
        if (!host.equals(ep.host))
          ep.host = host;
  }
}
