/*
 * Holds and DER-encodes a KRB_AP_REQ built from a credential pair's ticket, with optional AP
 * options and an encrypted authenticator. A constructor takes the ticket from the credential
 * pair's key field. encode() then nests each present field under its numbered tag, inside a
 * sequence and an application wrapper. clone() copies each part into a fresh instance.
 */
package com.privitra;

import java.io.IOException;
import java.math.BigInteger;

import net.renvatec.kerberos.type.KerberosMessageType;

public final class ApRequest implements PaDataValue {
   private int protocolVersion = 5;
   private int messageType = KerberosMessageType.KRB_AP_REQ.getValue();
   private TicketFlagsBuilder apOptions;
   private KerberosTicket ticket;
   public EncryptedData authenticator;
   public Authenticator authorizationData;

   public ApRequest() {
   }

   /**
    * Starts with a new, default AP options builder. The credentials object must actually be a
    * CredentialPair, or the cast throws ClassCastException.
    */
   public ApRequest(CredentialSource credentials) throws ChannelException, IOException {
      this.apOptions = new TicketFlagsBuilder();
      this.ticket = ((CredentialPair)credentials).key;
   }

   public ApRequest(NamedCredentialPair credentials, TicketFlagsBuilder apOptions) throws ChannelException, IOException {
      this.apOptions = apOptions;
      this.ticket = ((CredentialPair)credentials).key;
   }

   @Override
   public final Object clone() {
      ApRequest copy;
      (copy = new ApRequest()).apOptions = (TicketFlagsBuilder)this.apOptions.clone();
      copy.ticket = (KerberosTicket)this.ticket.clone();
      copy.authenticator = (EncryptedData)this.authenticator.clone();
      if (this.authorizationData != null) {
         copy.authorizationData = this.authorizationData.copy();
      }

      return copy;
   }

   @Override
   public final byte[] encode() throws IOException {
      DerWriter versionValue;
      (versionValue = new DerWriter()).writeInteger(BigInteger.valueOf((long)this.protocolVersion));
      DerWriter body;
      (body = new DerWriter()).writeTagged(DerTagging.buildTag((byte)-128, true, (byte)0), versionValue);
      DerWriter typeValue;
      (typeValue = new DerWriter()).writeInteger(BigInteger.valueOf((long)this.messageType));
      body.writeTagged(DerTagging.buildTag((byte)-128, true, (byte)1), typeValue);
      if (this.apOptions != null) {
         body.writeTagged(DerTagging.buildTag((byte)-128, true, (byte)2), this.apOptions.flags.encode());
      }

      if (this.ticket != null) {
         body.writeTagged(DerTagging.buildTag((byte)-128, true, (byte)3), this.ticket.encode());
      }

      if (this.authenticator != null) {
         body.writeTagged(DerTagging.buildTag((byte)-128, true, (byte)4), this.authenticator.encode());
      }

      DerWriter sequence;
      (sequence = new DerWriter()).writeTagged((byte)48, body);
      DerWriter application;
      (application = new DerWriter()).writeTagged(DerTagging.buildTag((byte)64, true, (byte)this.messageType), sequence);
      return application.toByteArray();
   }

   @Override
   public final void decode(AsnConstructedObject sequence) throws IOException {
   }
}
