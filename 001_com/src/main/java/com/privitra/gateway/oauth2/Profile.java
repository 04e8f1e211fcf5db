/*
 * Plain data holder for user profile fields, keeping both the first_name/last_name and
 * firstName/lastName spellings, plus upn and unique_name.
 */
package com.privitra.gateway.oauth2;

public class Profile {
    public String id;
    public String name;
    public String first_name;
    public String last_name;
    public String link;
    public String gender;
    public Emails emails;
    public String locale;
    public String updated_time;
    public String email;
    public String firstName;
    public String lastName;
    public String upn;
    public String unique_name;
}
