package com.privitra.gateway.oauth2;

/**
 * The "emails" object of a profile; field names match the JSON keys.
 */
public class Emails {
    public String preferred;
    public String account;
    public String personal;
    public String business;
}
