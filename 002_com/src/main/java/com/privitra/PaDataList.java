package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import net.renvatec.kerberos.internal.EncryptionType;

/**
 * An ordered list of padata entries, which may repeat the same type.
 */
public class PaDataList
{
	protected List<PaData> entries;

	public PaDataList()
	{
		entries = new ArrayList<PaData>();
	}

	public final void parse(Asn1Sequence paramASN1Object) throws IOException
	{
		Enumeration<?> localEnumeration = paramASN1Object.getObjects();
		// Loops until the enumeration is empty; each element adds exactly one PaData.
		do
		{
			if (!localEnumeration.hasMoreElements())
				break;
			Enumeration<?> localEnumeration2 = DerSequence.getInstance(localEnumeration.nextElement()).getObjects();
			// An entry without tag 1 keeps type 0, and one without tag 2 keeps a null value.
			PaData localPaData = new PaData();
			Asn1TaggedObject localTaggedData;
			while (localEnumeration2.hasMoreElements())
			{
				switch ((localTaggedData = TaggedObjectFactory.getInstance(localEnumeration2.nextElement())).tagNo)
				{
					case 1:                  
						localPaData.type = Asn1Integer.getInstance(localTaggedData).getValue().intValue();
						break;

					case 2:
						byte[] data = OctetString.getInstance(localTaggedData).octets;
						PaDataValue value = null;
						// The value's structure depends on the padata-type read from tag 1
						switch (localPaData.type)
						{
							case 2:
								value = new PaEncryptedTimestamp();
								break;
							case 15:
								value = new PaDataCookie();
								if (data != null && data.length > 0)
									((PaDataCookie) value).cookie = ((OctetString) ((DerTaggedObject) DerTaggedObject.fromByteArray(data)).getObject()).octets;
								break;
							case 16:
							case 18:
							case 132:
								// These types keep a null value, and their octets are discarded.
								break;
							case 19:
								value = new EtypeInfo2();
								break;
							case 128:
								value = new PaDataBoolean();
								break;
							case 165:
								value = new PaDataBitString();
								((PaDataBitString) value).bits = new BitFlags(data);
								break;
							case 167:
								value = new PaPacOptions();
								break;
							default:
								// Unknown types get a null value and are still added to the list.
								System.out.println("==== unknown paDataType: " + localPaData.type);
								break;
						}
						// Cookie and bit-string values are already filled in above
						if (value != null && data != null && data.length > 0 && !(value instanceof PaDataBitString)
								&& !(value instanceof PaDataCookie))
							value.decode((DerSequence) DerSequence.fromByteArray(data));
						localPaData.value = value;
						break;
				}
			}
			entries.add(localPaData);
		}
		while (true);
	}

	/**
	 * Returns the first non-null salt found in any type-19 entry, or null when there is none.
	 */
	public final String getSalt()
	{
		Iterator localIterator = entries.iterator();
		while (localIterator.hasNext())
		{
			PaData localPadata;
			if ((localPadata = (PaData)localIterator.next()).type == 19)
			{
				EtypeInfo2Entry[] arrayOfKrbEtypeinfoEntry;
				int j = (arrayOfKrbEtypeinfoEntry = ((EtypeInfo2)localPadata.value).entries).length; 
				for (int i = 0; i < j; i++)
				{
					EtypeInfo2Entry localKrbEtypeinfoEntry;
					if ((localKrbEtypeinfoEntry = arrayOfKrbEtypeinfoEntry[i]).salt != null)
						return localKrbEtypeinfoEntry.salt;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the cookie of the first type-15 entry, or null when no such entry exists.
	 */
	public final byte[] getCookie()
	{
		Iterator localIterator = entries.iterator();
		PaData localPadata;
		do
			if (localIterator.hasNext())
				localPadata = (PaData)localIterator.next();
			else
				return null;
		while (localPadata.type != 15);
		// Can be null when that entry's octets were empty.
		return ((PaDataCookie)localPadata.value).cookie;
	}

	/**
	 * True as soon as any type-15 entry is present, even one whose cookie is null.
	 */
	public final boolean hasCookie()
	{
		Iterator localIterator = entries.iterator();
		PaData localPadata;
		do
			if (localIterator.hasNext())
				localPadata = (PaData)localIterator.next();
			else
				return false;
		while (localPadata.type != 15);
		return true;
	}

	public List<EncryptionType> getEncryptionTypes()
	{
		List localList = new ArrayList();
		Iterator localIterator1 = entries.iterator();
		while (localIterator1.hasNext())
		{
			PaData localPaData;
			if ((localPaData = (PaData)localIterator1.next()).type == 19)
			{
				EtypeInfo2Entry[] arrayOfEntries;
				int j = (arrayOfEntries = ((EtypeInfo2)localPaData.value).entries).length;
				for (int i = 0; i < j; i++)
				{
					EtypeInfo2Entry localEntry;
					if ((localEntry = arrayOfEntries[i]).encryptionType != null)
						localList.add(localEntry.encryptionType);
				}
			}
		}
		return localList;
	}
}
