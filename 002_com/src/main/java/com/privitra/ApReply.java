/*
 * Decodes a KRB_AP_REP message from DER bytes into the protocol version and message type held by
 * the KerberosMessage base, plus the encrypted part.
 */
package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

import net.renvatec.kerberos.type.KerberosMessageType;

public final class ApReply extends KerberosMessage {
   public EncryptedData encPart;
   public ApReplyPart replyInfo;

   public ApReply() {
      super(KerberosMessageType.KRB_AP_REP.getValue());
   }

   @Override
   public final void parse(byte[] data) throws ChannelException, IOException {
      // The bytes must hold an application-tagged wrapper around a sequence. Each element of that
      // sequence is read as a tagged field and dispatched on its tag number.
      Enumeration fields = ((AsnSequence)AsnApplicationObject.fromByteArray(data).getObject()).getObjects();

      while(fields.hasMoreElements()) {
         AsnTaggedObject field;
         switch((field = DerTaggedObject.getInstance(fields.nextElement())).tagNo) {
         case 0:
            this.protocolVersion = AsnInteger.getInstance(field).getValue().intValue();
            break;
         case 1:
            this.messageType = AsnInteger.getInstance(field).getValue().intValue();
            break;
         case 2: {
            AsnSequence encrypted = (AsnSequence)field.getObject();
            this.encPart = new EncryptedData();
            this.encPart.decode(encrypted);
            break;
         }
         // Tags other than 0 to 2 are skipped without error.
         default:
            break;
         }
      }

   }
}
