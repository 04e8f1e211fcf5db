/*
 * Turns a credentials-sequence JSON into an array of Credentials: landing-server hops followed by
 * the target. Each sequence entry yields one Credentials object built by CLICredentialsUtils, with
 * later resources of that entry attached as alternate servers, and the target credentials fill the
 * last slot.
 */
package com.adventnet.passtrix.utils.ssh;

import com.adventnet.cli.transport.Credentials;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class used for Build Landing Server components.
 *
 */
class LandingServerUtils {
  final CLICredentialsUtils credUtil;

  /**
   * Constructor for {@link LandingServerUtils} that hold's Credential Util methods.
   *
   * @param credUtil Credentials Building Functions
   */
  public LandingServerUtils(CLICredentialsUtils credUtil) {
    this.credUtil = credUtil;
  }

  /**
   * Constructor for {@link LandingServerUtils}
   */
  public LandingServerUtils() {
    this.credUtil = new CLICredentialsUtils();
  }

  /**
   * Building Credentials array from Resource Credentials
   *
   * @param credentialsSequenceJSON Credentials Order JSON
   * @return Credentials Array
   */
  Credentials[] constructCredentialsArray(JSONObject credentialsSequenceJSON) throws Exception {
    JSONArray landServerSequenceArray = credentialsSequenceJSON.getJSONArray("landingServerSequence");
    int size = 0;
    if (null != landServerSequenceArray) {
      size = landServerSequenceArray.length();
    }

    // One slot per landing-server entry plus a final slot for the target.
    Credentials[] credArr = new Credentials[size + 1];
    Credentials tempCredObj = null;
    int landingServerResCount = 0;

    for (int seqIter = 0; seqIter < size; seqIter++) {
      JSONObject jsonObj = landServerSequenceArray.getJSONObject(seqIter);
      landingServerResCount = (Integer) jsonObj.get("RESOURCECOUNT");
      JSONObject credentialsJSONObject = jsonObj.getJSONObject("credentialsJSONObject");
      for (int landServIter = 0; landServIter < landingServerResCount; landServIter++) {
        // Resource n of an entry is looked up under the key RESOURCEIDn_ACCOUNTIDn, with n
        // starting at 1; it is only used when RESOURCEIDn in the entry itself is not null.
        String credKey = "RESOURCEID" + (landServIter + 1) + "_ACCOUNTID" + (landServIter + 1);
        JSONObject tempCredJSON = credentialsJSONObject.getJSONObject(credKey);
        if (0 == landServIter && !jsonObj.isNull("RESOURCEID" + (landServIter + 1))) {
          tempCredObj = credUtil.buildCredentialsObject(tempCredJSON);
        } else if (!jsonObj.isNull("RESOURCEID" + (landServIter + 1)) && null != tempCredObj) {
          // Later resources are attached only when a Credentials object is already held.
          tempCredObj.setAlternateServer(credUtil.buildCredentialsObject(tempCredJSON));
        }
      }
      credArr[seqIter] = tempCredObj;
    }

    Credentials targetCred = credUtil.buildCredentialsObject(credentialsSequenceJSON.getJSONObject("targetCredentialObject"));
    // landingServerResCount holds the count of the last entry processed; when it is 0, including
    // for an empty sequence, the array is replaced by one holding only the target.
    if (0 == landingServerResCount) {
      credArr = new Credentials[1];
      credArr[0] = targetCred;
    } else {
      credArr[size] = targetCred;
    }
    if (null == landServerSequenceArray) {
      return null;
    }
    return credArr;
  }

}
