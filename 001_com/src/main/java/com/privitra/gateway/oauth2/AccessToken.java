package com.privitra.gateway.oauth2;

/**
 * Token response of an OAuth 2.0 provider; field names match the JSON keys.
 */
public class AccessToken {
    public String access_token;
    public String token_type;
    public Long expires_in;
    public String refresh_token;
    public String scope;
    public String id_token;
}
