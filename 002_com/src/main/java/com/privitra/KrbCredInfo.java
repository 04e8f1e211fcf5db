/*
 * Plain holder for one credential entry: the session key, the client and server names with their
 * realms, the ticket flags and the time values, all set once by the constructor.
 */
package com.privitra;

public final class KrbCredInfo {
   KeyData key;
   Realm clientRealm;
   PrincipalName clientName;
   BitFlags flags;
   PreAuthList fromTime;
   private PreAuthList startTime;
   PreAuthList tillTime;
   PreAuthList renewTime;
   Realm serverRealm;
   PrincipalName serverName;
   private RequestExtension extensions;

   public KrbCredInfo(KeyData key, Realm clientRealm, PrincipalName clientName, BitFlags flags, PreAuthList fromTime, PreAuthList tillTime, PreAuthList renewTime, Realm serverRealm, PrincipalName serverName) {
      this.key = key;
      this.clientRealm = clientRealm;
      this.clientName = clientName;
      this.flags = flags;
      this.fromTime = fromTime;
      // startTime and extensions are not constructor arguments, and nothing in the class sets
      // them, so they stay null.
      this.startTime = null;
      this.tillTime = tillTime;
      this.renewTime = renewTime;
      this.serverRealm = serverRealm;
      this.serverName = serverName;
      this.extensions = null;
   }
}
