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
   Realm nonce;
   PrincipalName etypeInfo;
   private RequestExtension extensions;

   public KrbCredInfo(KeyData key, Realm clientRealm, PrincipalName clientName, BitFlags flags, PreAuthList fromTime, PreAuthList tillTime, PreAuthList renewTime, Realm nonce, PrincipalName etypeInfo) {
      this.key = key;
      this.clientRealm = clientRealm;
      this.clientName = clientName;
      this.flags = flags;
      this.fromTime = fromTime;
      this.startTime = null;
      this.tillTime = tillTime;
      this.renewTime = renewTime;
      this.nonce = nonce;
      this.etypeInfo = etypeInfo;
      this.extensions = null;
   }
}
