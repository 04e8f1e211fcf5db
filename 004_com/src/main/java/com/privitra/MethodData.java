/*
 * Decodes a SEQUENCE OF PA-DATA into a list of PaData, choosing a value class from each entry's
 * padata-type, then answers lookups over that list. Inside each entry, [1] must precede [2],
 * because the value's class is chosen from the type already stored. getSalt and getEncryptionTypes
 * read type-19 entries; getOctetValue and hasOctetValue read type-15 entries. PaEncTypeData reuses
 * parse through the protected list.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.renvatec.kerberos.internal.EncryptionType;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

public class MethodData {
	protected List<PaData> entries;

	public MethodData() {
		super();
		this.entries = new ArrayList<PaData>();
	}

	public final void parse(final ASN1Sequence sequence) throws IOException {
		final Enumeration objects;
		for(objects = sequence.getObjects(); objects.hasMoreElements(); ) {
			final ASN1Sequence sequence2;
			PaData paData;
			final Enumeration objects2;
			// A fresh PaData is made per inner sequence and added even when its tags are missing,
			// leaving type 0 and value null.
			for(objects2 = (sequence2 = DLSequence.getInstance(objects.nextElement())).getObjects(), paData = new PaData(); objects2.hasMoreElements(); ) {
				ASN1TaggedObject taggedObject;
				switch((taggedObject = DERTaggedObject.getInstance(objects2.nextElement())).getTagNo()) {
				case 1:
					paData.type = ASN1Integer.getInstance(taggedObject, true).getValue().intValue();
					break;
				case 2:
					final byte[] value = DEROctetString.getInstance(taggedObject, true).getOctets();
					final int type;
					// If [2] arrives before [1], type is still 0, so the entry falls to the
					// default branch: it is logged as unknown, and its value stays null.
					type = paData.type;
					Encodable encodable = null;
					switch(type) {
					case 2:
						encodable = new EncryptedData();
						break;
					case 15:
						encodable = new OctetStringValue();
						// For type 15 the octets are themselves a tagged object wrapping an OCTET
						// STRING, and only the inner octets are kept. An empty value leaves octets
						// null.
						if(value != null && value.length > 0) {
							((OctetStringValue) encodable).octets = ((DEROctetString) ((DLTaggedObject) DLTaggedObject.fromByteArray(value)).getExplicitBaseObject()).getOctets();
							break;
						}
						break;
					case 165:
						((BitStringPaValue) (encodable = new BitStringPaValue())).bits = new KerberosFlags(value);
						break;
					case 128:
						encodable = new BooleanPaValue();
						break;
					// Types 16, 18 and 132 are recognised, but their value stays null.
					case 16:
						break;
					case 18:
						break;
					case 19:
						encodable = new EncKeyList();
						break;
					case 132:
						break;
					case 167:
						encodable = new PaRequestFlags();
						break;
					default:
						// Unknown types are only printed, and the entry is still added with a null
						// value.
						System.out.println("==== unknown paDataType: " + type);
						break;
					}
					// these two types take their value directly from the octets above
					if(encodable != null && value != null && value.length > 0 && !(encodable instanceof BitStringPaValue) && !(encodable instanceof OctetStringValue)) {
						encodable.decode((DLSequence) DLSequence.fromByteArray(value));
					}
					paData.value = encodable;
					break;
				}
			}
			this.entries.add(paData);
		}
	}

	public final String getSalt() {
		for(final PaData paData : this.entries) {
			if(paData.type == 19) {
				// The cast holds for entries made by parse, since type 19 always gets an
				// EncKeyList. The first non-null salt, in list order, is returned.
				for(final EncKey encKey : ((EncKeyList) paData.value).entries) {
					if(encKey.salt != null) {
						return encKey.salt;
					}
				}
			}
		}
		return null;
	}

	public final byte[] getOctetValue() {
		for(final PaData paData : this.entries) {
			if(paData.type == 15) {
				// The first type-15 entry wins. Its octets can be null when the value was empty,
				// so a null return does not prove that no type-15 entry exists; hasOctetValue
				// answers that.
				return ((OctetStringValue) paData.value).octets;
			}
		}
		return null;
	}

	public final boolean hasOctetValue() {
		for(final PaData paData : this.entries) {
			if(paData.type == 15) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gathers every non-null etype from all type-19 entries in list order, keeping duplicates. The
	 * list is empty when there are none.
	 */
	public List<EncryptionType> getEncryptionTypes() {
		final List<EncryptionType> list = new ArrayList<EncryptionType>();

		for(final PaData paData : this.entries) {
			if(paData.type == 19) {
				for(final EncKey encKey : ((EncKeyList) paData.value).entries) {
					if(encKey.etype != null) {
						list.add(encKey.etype);
					}
				}
			}
		}

		return list;
	}
}
