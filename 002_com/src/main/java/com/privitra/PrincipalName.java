/*
 * Represents a Kerberos principal as a name type, a list of slash-separated name parts and an
 * optional realm. It is built either by parsing a "parts@realm" string or by decode() from ASN.1.
 * formatName() and joinWithRealm() turn it back into text, and toAsn1() turns it into DER.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class PrincipalName {
   private int nameType;
   private String[] nameParts;
   public Realm realm;

   public PrincipalName() {
   }

   /**
    * Uses name type 1.
    */
   public PrincipalName(String name) throws ChannelException {
      this(1, name);
   }

   public PrincipalName(int nameType, String name) throws ChannelException {
      this.nameType = nameType;
      int atIndex;
      // The realm is everything after the first '@', so "host/srv@A@B" gets realm "A@B".
      if ((atIndex = name.indexOf(64)) != -1) {
         this.realm = new Realm(name.substring(atIndex + 1));
      }

      // name type 10 keeps the whole string including the '@' part
      String localPart;
      if (10 != nameType && atIndex != -1) {
         localPart = name.substring(0, atIndex);
      } else {
         localPart = name;
      }

      // Example: "host/srv@EX" gives parts ["host", "srv"] and realm "EX". Name type 10 with
      // "user@EX" gives the single part "user@EX" and still sets realm "EX".
      this.nameParts = localPart.split("\\/");
   }

   /**
    * The parts array is cloned, but the realm object is shared with the copy.
    */
   public final PrincipalName copy() {
      PrincipalName copy;
      (copy = new PrincipalName()).nameType = this.nameType;
      if (this.nameParts != null) {
         copy.nameParts = this.nameParts.clone();
      }

      if (this.realm != null) {
         copy.realm = this.realm;
      }

      return copy;
   }

   public final String formatName() {
      String result = "";
      boolean first = true;
      String[] parts;
      int length = (parts = this.nameParts).length;

      for(int i = 0; i < length; ++i) {
         String part = parts[i];
         if (first) {
            first = false;
         } else {
            result = result + "/";
         }

         result = result + part;
      }

      // The '@' check stops a name that already contains one, such as a type 10 name, from getting
      // a second realm suffix. Parts ["host", "srv"] with realm EX give "host/srv@EX".
      if (!result.contains("@") && this.realm != null) {
         result = result + "@";
         result = result + this.realm.toString();
      }

      return result;
   }

   public final byte[] toDerBytes() throws IOException {
      return this.toAsn1().getEncoded();
   }

   public final DerSequence toAsn1() throws IOException {
      AsnVector fields;
      (fields = new AsnVector()).add(new DerTaggedObject(0, new AsnInteger(this.nameType)));
      if (this.nameParts != null && this.nameParts.length > 0) {
         AsnVector names = new AsnVector();

         for(int i = 0; i < this.nameParts.length; ++i) {
            names.add(new DerGeneralString(this.nameParts[i]));
         }

         fields.add(new DerTaggedObject(1, new DerSequence(names)));
      }

      return new DerSequence(fields);
   }

   /**
    * Puts the realm first, then the parts with no separator: realm "EX" and parts ["a", "b"] give
    * "EXab".
    */
   public static String joinWithRealm(PrincipalName principal) {
      StringBuilder builder = new StringBuilder();
      if (principal.realm != null) {
         builder.append(principal.realm.toString());
      }

      String[] parts;
      int length = (parts = principal.nameParts.clone()).length;

      for(int i = 0; i < length; ++i) {
         builder.append(parts[i]);
      }

      return builder.toString();
   }

   /**
    * Expects a sequence whose elements are each sequences of tagged fields. Tag 0 gives the type
    * and tag 1 the strings, and parts from all elements are collected into one list. An empty tag
    * 1 list or any other tag throws RuntimeException. The object is updated only when a type was
    * found.
    */
   public final void decode(AsnConstructedObject sequence) {
      int type = -1;
      List<String> parts = new ArrayList<>();
      Enumeration elements = sequence.getObjects();

      while(elements.hasMoreElements()) {
         Enumeration fields = AsnSequence.getInstance(elements.nextElement()).getObjects();

         while(fields.hasMoreElements()) {
            AsnTaggedObject field;
            int tagNo;
            switch(tagNo = (field = DerTaggedObject.getInstance(fields.nextElement())).tagNo) {
            case 0:
               type = AsnInteger.getInstance(field).getValue().intValue();
               break;
            case 1: {
               Enumeration nameStrings;
               if (!(nameStrings = AsnSequence.getInstance(field).getObjects()).hasMoreElements()) {
                  throw new RuntimeException("NameString of Cname is needed");
               }

               while(nameStrings.hasMoreElements()) {
                  Enumeration values = AsnSequence.getInstance(nameStrings.nextElement()).getObjects();

                  while(values.hasMoreElements()) {
                     parts.add(DerGeneralString.getInstance(values.nextElement()).toString());
                  }
               }
               break;
            }
            default:
               throw new RuntimeException("Unknown Cname field, tagNo is " + tagNo);
            }
         }
      }

      if (type != -1) {
         this.nameType = type;
         this.nameParts = parts.toArray(new String[0]);
      }

   }

   @Override
   public final Object clone() throws CloneNotSupportedException {
      return this.copy();
   }
}
