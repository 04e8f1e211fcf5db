package com.adventnet.passtrix.utils.ssh;

import com.adventnet.cli.transport.Credentials;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class used for getting credentials from JSON order and prepare output as a Credentials Object
 * <LI>Have {@link CLICredentialsUtils#getBasicCredObject(JSONObject)} for getting single Credentials object.
 * <LI>Have {@link CLICredentialsUtils#buildCredentialsObject} for building a chained Credentials object.
 */
class CLICredentialsUtils {

  /**
   * Build Credentials Object for given credentials JSON order
   *
   * @param credentialsJSON Credentials Object JSON
   * @return Credentials object
   */
  public Credentials buildCredentialsObject(JSONObject credentialsJSON) throws Exception {
    // Prepare Alternative Credentials Here
    JSONArray credListArr = credentialsJSON.getJSONArray("credList");
    // Returns null for an empty credList; an absent key makes getJSONArray throw rather than reach
    // this check.
    if (null == credListArr || credListArr.length() == 0) {
      return null;
    }

    ArrayList<Credentials> credList = new ArrayList<>();
    for (Object arrObj : credListArr) {
      JSONObject credJSONObj = (JSONObject) arrObj;
      // Building basic cred object
      Credentials cred = getBasicCredObject(credJSONObj);
      // Key-Based Authentication
      if (credJSONObj.has("privatekeycontent")) {
        cred.setPKContents(credJSONObj.getString("privatekeycontent").getBytes(StandardCharsets.UTF_8));
        if (credJSONObj.has("privatekeypassphrase")) {
          cred.setPKPassPhrase(credJSONObj.getString("privatekeypassphrase"));
        }
      }
      if (credJSONObj.has("userprompt")) {
        cred.setPrompt(new String[]{credJSONObj.getString("userprompt")});
      }

      if (credJSONObj.has("superUserCommand")) {
        cred.setSuperUserCommand(credJSONObj.getString("superUserCommand"));
        // superUserPass is required whenever superUserCommand is present, otherwise getString
        // throws.
        cred.setRootPassword(credJSONObj.getString("superUserPass"));
      }

      // Always overrides the password prompt with "word:", matching both "Password:" and
      // "password:".
      cred.setPasswordPrompt(new String[]{"word:"});
      credList.add(cred);
    }

    // Chains entries in reverse: each later entry becomes the head with the previous one as its
    // alternate. For A, B, C the result is C→B→A.
    Credentials mainCred = null;
    for (Credentials cred : credList) {
      if (null == mainCred) {
        mainCred = cred;
      } else {
        cred.setAlternateServer(mainCred);
        mainCred = cred;
      }
    }
    return mainCred;
  }

  /**
   * Building Basic Credentials with host details
   *
   * @param json Credentials JSON
   * @return Credentials Object
   */
  private Credentials getBasicCredObject(JSONObject json) throws Exception {
    String protocol = json.getString("protocol");
    String host = json.getString("hostName");
    String loginName = json.getString("loginName");
    String password = json.getString("password");
    String port = json.getString("port");

    ArrayList<String> promptsArr = new ArrayList<>();
    for (Object arrPrmpt : json.getJSONArray("prompts")) {
      promptsArr.add(String.valueOf(arrPrmpt));
    }
    String[] prompt = promptsArr.toArray(new String[0]);

    return new Credentials(protocol, host, loginName, password, port, prompt);
  }

}
