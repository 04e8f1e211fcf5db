/*
 * Reads and writes the TSRequest structure described below. parse walks the outer sequence by
 * context tag: tag 0 is the version, which only produces a warning when it is below 2; tag 1
 * collects every negotiation token into one list; tags 2 and 3 are octet strings; any other tag
 * throws. encode always writes version 2 and adds tags 1 to 3 only for fields that are not null,
 * so a RequestData from parse can be encoded again.
 */
package com.privitra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/*
 * TSRequest ::= SEQUENCE {
 *  version    [0] INTEGER,
 *  negoTokens [1] NegoData OPTIONAL,
 *  authInfo   [2] OCTET STRING OPTIONAL,
 *  pubKeyAuth [3] OCTET STRING OPTIONAL
 * }
 * NegoData ::= SEQUENCE OF NegoDataItem
 * NegoDataItem ::= SEQUENCE {
 *  negoToken [0] OCTET STRING
 * }
 * 
 * MS-CSSP 2.2.1 TSRequest
 */
public final class CredSspRequest {
	public NtlmClient session;
	public RequestData requestData;
	
	public final class RequestData {
		/* null when no negotiation tokens are present */
		public byte[][] negoTokens;
		public byte[] authInfo;
		public byte[] pubKeyAuth;
		
		private RequestData() {
		}
	}
	
	public final RequestData parse(Asn1Input input) throws IOException {
		final Asn1Sequence seq = (Asn1Sequence) input.readObject();
		Enumeration e = null;
		TaggedObject tagged;
		List<byte[]> negoList = new ArrayList<byte[]>();
		
		final RequestData data = new RequestData();
		for (e = seq.elements(); e.hasMoreElements();) {
			tagged = TaggedValue.getInstance(e.nextElement());
			switch (tagged.tagNo) {
			case 0: {
				Asn1Element obj = tagged.getObject();
				Asn1Int verObj = null;
				
				// A long value that is not already an Asn1Int is rebuilt from its content;
				// anything else is converted through Asn1Utils.getInteger.
				if (obj instanceof Asn1LongValue) {
					if (obj != null && !(obj instanceof Asn1Int)) {
						if (!(obj instanceof Asn1LongValue)) {
							throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
						}
						verObj = new Asn1Int(((Asn1LongValue) obj).getContent());
					} else {
						verObj = (Asn1Int) obj;
					}
				} else {
					verObj = new Asn1Int(Asn1Utils.getInteger(tagged.getObject()).getOctets());
				}
				int version = verObj.getValue().intValue();
				// A low version is only logged; parsing carries on with the remaining elements.
				if (version < 2) {
					System.err.println("Unsupported TSRequest verion: " + version);
				}
			}
				break;
			case 1: {
				Asn1Element obj = tagged.getObject();
				Asn1Container seqObj = null;
				
				// With explicit tagging the tagged content is wrapped as a sequence (a DER one for
				// a constructed tag); with implicit tagging the content must already be a
				// container or parsing throws.
				if (tagged.explicit) {
					if (tagged instanceof Asn1ConstructedTag) {
						seqObj = new Asn1DerSequence(obj);
					} else {
						seqObj = new Asn1Sequence(obj);
					}
					
				} else {
					if (obj instanceof Asn1Container) {
						seqObj = (Asn1Container) tagged.getObject();
					} else {
						throw new IllegalArgumentException("unknown object in getInstance: " + tagged.getClass().getName());
					}
				}
				
				Enumeration ee = seqObj.elements();
				// Each NegoDataItem must hold a first element that is a sequence whose first
				// element is a tagged octet string; an empty item or empty inner sequence throws
				// RuntimeException, and only that first element is read.
				while (ee.hasMoreElements()) {
					Enumeration eee = Asn1Sequence.getInstance(ee.nextElement()).elements();
					Enumeration eeee = null;
					
					if ((eeee = eee).hasMoreElements()) {
						eeee = Asn1Sequence.getInstance(eee.nextElement()).elements();
						if (!eeee.hasMoreElements()) {
							throw new RuntimeException("More negotionation Token data needed");
						}
						
						negoList.add(Asn1OctetString.getInstance((TaggedObject) eeee.nextElement()).getOctets());
					} else {
						throw new RuntimeException("Negotionation Token data needed");
					}
				}
			}
				break;
			case 2:
				data.authInfo = Asn1OctetString.getInstance(tagged).getOctets();
				break;
			case 3:
				data.pubKeyAuth = Asn1OctetString.getInstance(tagged).getOctets();
				break;
			default:
				throw new IllegalArgumentException("Invalid tag");
			}
		}
		
		// With no tokens negoTokens stays null, so encode leaves tag 1 out entirely.
		if (negoList.size() > 0) {
			data.negoTokens = negoList.toArray(new byte[0][]);
		}
		
		return data;
	}
	
	/**
	 * One token with only pubKeyAuth set yields SEQUENCE { [0] 2, [1] SEQUENCE { SEQUENCE { [0]
	 * token } }, [3] pubKeyAuth }.
	 */
	public static void encode(RequestData data, Asn1OutputStream out) throws IOException {
		Asn1Builder app = new Asn1Builder();
		/* v2 */
		app.add(new TaggedValue(0, new Asn1LongValue(2L)));
		if (data.negoTokens != null) {
			Asn1Builder b = new Asn1Builder();
			for (int i = 0; i < data.negoTokens.length; i++) {
				Asn1Builder nego = new Asn1Builder();
				nego.add(new TaggedValue(0, new Asn1OctetString(data.negoTokens[i])));
				b.add(new DerSequence(nego));
			}
			app.add(new TaggedValue(1, new DerSequence(b)));
		}
		
		if (data.authInfo != null) {
			app.add(new TaggedValue(2, new Asn1OctetString(data.authInfo)));
		}
		
		if (data.pubKeyAuth != null) {
			app.add(new TaggedValue(3, new Asn1OctetString(data.pubKeyAuth)));
		}
		
		out.writeObject(new DerSequence(app));
	}
	
	/**
	 * Null and empty both give a zero-length array; otherwise two bytes per BMP character with no
	 * byte order mark, so "ab" becomes 4 bytes.
	 */
	public static final byte[] toUtf16Bytes(String str) throws UnsupportedEncodingException {
		if (str == null || str.length() <= 0)
			return new byte[0];
		return str.getBytes("UTF-16LE");
	}
}
