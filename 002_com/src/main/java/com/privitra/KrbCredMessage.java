/*
 * DER-encodes a KRB_CRED message. Version and message type go under tags 0 and 1, the tickets as a
 * sequence under tag 2, and the encrypted part under tag 3. Everything is wrapped in a sequence
 * and then an application tag equal to the message type.
 */
package com.privitra;

import java.io.IOException;
import java.math.BigInteger;

import net.renvatec.kerberos.type.KerberosMessageType;

public final class KrbCredMessage {
   private int protocolVersion = 5;
   private int messageType = KerberosMessageType.KRB_CRED.getValue();
   public KerberosTicket[] tickets;
   public EncryptedData encPart;
   public EncKrbCredPart credentialInfo;

   public final byte[] encode() throws IOException, ChannelException {
      DerWriter versionValue;
      (versionValue = new DerWriter()).writeInteger(BigInteger.valueOf(this.protocolVersion));
      DerWriter body;
      (body = new DerWriter()).writeTagged(DerTagging.buildTag((byte)-128, true, (byte)0), versionValue);
      DerWriter typeValue;
      (typeValue = new DerWriter()).writeInteger(BigInteger.valueOf(this.messageType));
      body.writeTagged(DerTagging.buildTag((byte)-128, true, (byte)1), typeValue);
      // Tag 2 is omitted for a null or empty array. Null entries are skipped, so an array holding
      // only nulls still produces an empty ticket sequence.
      if (this.tickets != null && this.tickets.length > 0) {
         DerWriter ticketBytes = new DerWriter();

         for(int i = 0; i < this.tickets.length; ++i) {
            if (this.tickets[i] != null) {
               // Each ticket's own encoding is appended as raw bytes, in array order.
               ticketBytes.write(this.tickets[i].encode());
            }
         }

         DerWriter ticketSequence;
         (ticketSequence = new DerWriter()).writeTagged((byte)48, ticketBytes);
         body.writeTagged(DerTagging.buildTag((byte)-128, true, (byte)2), ticketSequence);
      }

      if (this.encPart != null) {
         body.writeTagged(DerTagging.buildTag((byte)-128, true, (byte)3), this.encPart.encode());
      }

      DerWriter sequence;
      (sequence = new DerWriter()).writeTagged((byte)48, body);
      DerWriter application;
      (application = new DerWriter()).writeTagged(DerTagging.buildTag((byte)64, true, (byte)this.messageType), sequence);
      return application.toByteArray();
   }
}
