/*
 * Completes an OAuth2 authorization-code login. The provider's redirect carries either an error or
 * a state plus a code; the state names a pending session and a provider, and the code is exchanged
 * for a token at that provider's token endpoint. An email is then taken from the id_token payload
 * or, when there is none, from a profile request made with the access token. That email must name
 * an existing user, whose session is started and returned in cookies before the browser goes back
 * to the login page.
 */
package com.privitra;

import com.google.gson.Gson;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.gateway.oauth2.AccessToken;
import com.privitra.gateway.oauth2.JsonWebTokenPayload;
import com.privitra.gateway.oauth2.Profile;
import com.privitra.gateway.oauth2.Provider;
import com.privitra.gateway.oauth2.Providers;
import com.privitra.http.HttpTool;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.tools.Base64;
import com.privitra.tools.file.FileTool;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

public class OAuthCallbackHandler extends AbstractGetHandler{

  @Override
  protected void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {
    String error = request.getParameter("error");
    if (error != null){
      response.sendRedirect("/login.html");
      return;
    }
    String state = request.getParameter("state");
    if (state == null){
      throw new HttpHandlerException("No state value");
    }
    // The state is decoded before splitting at the first '@', so the session id can't contain '@'
    // while the provider name may; e.g. "abc@X" gives session "abc" and provider "X".
    state = HttpTool.decode(state);
    int ind = state.indexOf('@');
    if (ind < 0){
      throw new HttpHandlerException("Invalid state");
    }
    // state is sessionId@providerName
    String sessionId = state.substring(0, ind);
    Provider provider = Providers.getProvider(state.substring(ind + 1));
    if (provider == null){
      throw new HttpHandlerException("Invalid provider");
    }
    if (!provider.isValidSession(sessionId)){
      throw new HttpHandlerException("Session is invalid has expired");
    }
    // Removing the session right after it passes the check lets each state serve only one
    // callback, since a second call with the same state fails the check above.
    provider.removeSession(sessionId);
    
    String accessTokenEndpoint = provider.access_token_uri;
    HttpsURLConnection conn = null;
    try {
      // Form body for the token request; each value is appended as it stands.
      StringBuilder p = new StringBuilder();
      p.append("code=");
      p.append(request.getParameter("code"));
      p.append("&client_id=");
      p.append(provider.client_id);
      p.append("&client_secret=");
      p.append(provider.client_secret);
      p.append("&redirect_uri=");
      p.append(provider.redirect_uri);
      p.append("&grant_type=authorization_code");
      String postParameters = p.toString();
      
      conn = (HttpsURLConnection) new URL(accessTokenEndpoint).openConnection();
      conn.setRequestMethod("POST");
      // The length is the character count, which matches what writeBytes sends because it writes
      // one byte (the low 8 bits) per char.
      conn.setRequestProperty("Content-length", String.valueOf(postParameters.length()));
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0;Windows98;DigExt)");
      conn.setDoOutput(true);
      conn.setDoInput(true);

      // Writing and closing the body before calling getInputStream sends the request; the input
      // stream then holds the JSON token response.
      DataOutputStream output = new DataOutputStream(conn.getOutputStream());
      output.writeBytes(postParameters);
      output.close();

      InputStream is = conn.getInputStream();
      try{
        Scanner scanner = new Scanner(is, "utf-8");
        String data = FileTool.scannerToString(scanner);
        
        Gson gson = new Gson();
        AccessToken at = gson.fromJson(data, AccessToken.class);
        String email = null;
        // The email comes from the id_token's middle segment, between the first and last '.',
        // Base64-decoded and parsed as JSON; it is kept only when email_verified is true,
        // otherwise email stays null.
        if (at.id_token != null){
          int ind1 = at.id_token.indexOf('.');
          int ind2 = at.id_token.lastIndexOf('.');
          byte[] decoded = Base64.decode(at.id_token.substring(ind1 + 1, ind2));
          JsonWebTokenPayload payload = gson.fromJson(new String(decoded,"utf-8"), JsonWebTokenPayload.class);
          if (payload.email_verified != null && payload.email_verified.booleanValue()){
            email = payload.email;
          }
        }
        else{
          String accessToken = at.access_token;
          String profileURI = provider.getProfileURI(accessToken);
          // For the one provider matched by this name, "&format=json" is appended to the profile
          // URI and the token is also sent as a Bearer header.
          boolean yahooProvider = "Yahoo".equals(provider.name);
          if (yahooProvider) {
            profileURI += "&format=json";
          }
          
          // conn is reused for the profile request, so the catch below covers both requests.
          conn = (HttpsURLConnection) new URL(profileURI).openConnection();
          conn.setRequestMethod("GET");
          conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0;Windows98;DigExt)");
          if (yahooProvider){
            conn.setRequestProperty("Authorization", "Bearer "+accessToken);
          }
          conn.setDoOutput(false);
          conn.setDoInput(true);
          
          InputStream profileInputStream = conn.getInputStream();
          Profile profile = gson.fromJson(FileTool.scannerToString(new Scanner(profileInputStream, "utf-8")), Profile.class);
          // Fallback order: the top-level email, then emails.account, then emails.preferred.
          // Without an emails object, a present name field ends the request with 500. If none of
          // these fields exist, email stays null and goes on to the user lookup.
          email = profile.email;
          if (email == null && profile.emails != null){
            email = profile.emails.account != null ? profile.emails.account : profile.emails.preferred;
          }
          else if (email == null && profile.name != null){
            response.sendText("No email in profile.", 500);
            return;
          }
          else if (email == null && profile.first_name != null){
            response.sendText("No email in profile.", 500);
            return;
          }
          else if (email == null && profile.firstName != null){
            response.sendText("No email in profile.", 500);
            return;
          }
        }
        
        // The email is used as the user name; an empty user list or no match ends with a 500 text
        // response and no cookies.
        UserListInterface users = UserDataManager.getUserList();
        if (!users.hasUsers()){
          response.sendText("No user in database.", 500);
          return;
        }
        User user = users.getUserByName(email);
        if (user == null){
          response.sendText("No such user.", 500);
          return;
        }
        // The client ip is recorded before the session starts, and the cookie takes user.session
        // as it stands after startSession.
        user.ip = this.clientIp;
        user.startSession();
        response.addCookie("svSession", user.session, null, "/", 30L);
        response.addCookie("svEmail", email,   null, "/", 30L);
        response.sendRedirect("/login.html");
      }
      finally{
        // Closes the token response stream even when parsing or the user lookup throws.
        is.close();
      }
    } catch (Exception e) {
      // Any exception from building the token request onward is printed and written to the
      // response through writeError.
      e.printStackTrace();
      HttpResponse.writeError(response.getOuputStream(), e);
    }
  }
}
