/*
 * Mutable holder for a user's name, account, email, enabled flag and group names. toString renders
 * it as a two-line summary.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

public final class UserEntry {
  public String name;
  public String account;
  public String email;
  public boolean enabled;
  /**
   * Starts empty rather than null, so toString can loop over it without a check.
   */
  public List<String> groups = new ArrayList<String>();   
  
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("User: ");
    // Unset string fields print as "null".
    sb.append(name);
    sb.append(" Enabled: ");
    sb.append(enabled);
    sb.append(" Email: ");
    sb.append(email);
    sb.append(" Account: ");
    sb.append(account);
    sb.append("\nMember of: ");
    int size = groups.size();
    // Each group is followed by ';', so groups a and b give "Member of: a;b;".
    for (int i = 0; i < size; i++) { 
      sb.append(groups.get(i)); 
      sb.append(";");
    }
    return sb.toString();
  }

}
