/*
 * Decodes a DER Kerberos error message into fields. parse reads one outer SEQUENCE and dispatches
 * each tagged element by its tag number. Times become PreAuthList, realms become Realm, names
 * become PrincipalName, and the tag-12 error data becomes an ExtendedPaDataList. The constructor
 * presets the type to KRB_ERROR, but tag 1, when present, overwrites it.
 */
package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

import net.renvatec.kerberos.internal.KrbErrorCode;
import net.renvatec.kerberos.type.KerberosMessageType;

public final class KrbErrorMessage extends KerberosMessage
{
	private PreAuthList clientTime;
	private int clientMicros;
	private PreAuthList serverTime;
	private int serverMicros;
	private int errorCode;
	private Realm clientRealm;
	private PrincipalName clientName;
	private Realm realm;
	private PrincipalName serverName;
	public String errorText;
	public ExtendedPaDataList errorData;

	public KrbErrorMessage()
	{
		super(KerberosMessageType.KRB_ERROR.getValue());
	}

	/**
	 * Maps the raw number through KrbErrorCode.fromValue; the number stays 0 when tag 6 was
	 * absent.
	 */
	public final KrbErrorCode getErrorCode()
	{
		return KrbErrorCode.fromValue(this.errorCode);
	}

	@Override
	public final void parse(byte[] data) throws ChannelException, IOException
	{
		DerSequence sequence;

		/* Local code to read the ASN1 data*/
		sequence = (DerSequence) new Asn1InputStream(data).readObject();
		
		/* Now process sequence fields */
		Enumeration<?> fields = sequence.getObjects();
		while (fields.hasMoreElements())
		{
			Asn1TaggedObject tagged; 
			int userTagValue;
			PrincipalName name;
			switch ((userTagValue = (tagged = TaggedObjectFactory.getInstance(fields.nextElement())).tagNo))
			{
				case 0:
					// protocolVersion and messageType are inherited fields.
					protocolVersion = Asn1Integer.getInstance(tagged).getValue().intValue();
					break;
					
				case 1:
					messageType = Asn1Integer.getInstance(tagged).getValue().intValue();
					break;
					
				case 2:
	                PreAuthList elementData;
	                // Times are kept in their GeneralizedTime string form, not converted to dates.
	                String str = GeneralizedTime.getInstance(tagged).getTimeString();
	                elementData = new PreAuthList(str);
	                clientTime = elementData;
	                break;
					
				case 3:            
					clientMicros = Asn1Integer.getInstance(tagged).getValue().intValue();
					break;
					
				case 4:
	                PreAuthList timeElement;
	                String timeStr = GeneralizedTime.getInstance(tagged).getTimeString();
	                timeElement = new PreAuthList(timeStr);
	                serverTime = timeElement;
					break;
					
				case 5:
					serverMicros = Asn1Integer.getInstance(tagged).getValue().intValue();
					break;
					
				case 6:           
					errorCode = Asn1Integer.getInstance(tagged).getValue().intValue();
					break;
					
				case 7:
	               String realmStr = GeneralString.getInstance(tagged).toString();
	               clientRealm = new Realm(realmStr);
					break;
					
				case 8:
	                Asn1Sequence seqData;
	                seqData = DerSequence.getInstance(tagged);
	                name = new PrincipalName();
	                name.parse(seqData);
					// The client realm is attached only if tag 7 was already read. Fields are
					// handled in stream order, so a realm that appears after the name is not
					// attached.
					if (clientRealm != null)
						name.realm = clientRealm;
					clientName = name;
					break;
					
				case 9:
	               String realmStr1 = GeneralString.getInstance(tagged).toString();
	               realm = new Realm(realmStr1);
					break;
					
				case 10:
	                Asn1Sequence seqData1;
					seqData1 = DerSequence.getInstance(tagged);
	                name = new PrincipalName();
	                name.parse(seqData1);
					// Same ordering rule for the server name: the realm from tag 9 must come
					// before tag 10.
					if (realm != null)
						name.realm = realm;
					serverName = name;
					break;
					
				case 11:
					errorText = GeneralString.getInstance(tagged).toString();
					break;
					
				case 12:
	                byte[] errorDataOctets;
					// The OCTET STRING content is itself a DER SEQUENCE of padata entries, so it
					// is decoded a second time.
					errorDataOctets = OctetString.getInstance(tagged).octets;
					ExtendedPaDataList paDataList;
					paDataList = new ExtendedPaDataList();
					paDataList.parse((DerSequence) DerSequence.fromByteArray(errorDataOctets));
					errorData = paDataList;
					break;
					
				default:
					// Any tag outside 0 to 12 stops parsing with an unchecked exception; fields
					// read before it stay set.
					throw new RuntimeException("Unknown errMsgTagNo: " + userTagValue);
			}
		}
	}
}
