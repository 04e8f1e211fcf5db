/*
 * Plain data holder whose public fields are named after token claims such as issuer, subject,
 * audience and expiry.
 */
package com.privitra.gateway.oauth2;

public class JsonWebTokenPayload {
    public String iss;
    public String sub;
    public String azp;
    public String email;
    public String at_hash;
    public Boolean email_verified;
    public String aud;
    public String hd;
    public String iat;
    public Integer exp;
    public String upn;
    public String unique_name;
}
