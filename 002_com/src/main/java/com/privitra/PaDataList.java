/*
 * Parses a SEQUENCE of padata entries into a list and answers queries about it. For each entry,
 * parse reads tag 1 as the type and tag 2 as an octet string. Those bytes become a value object
 * chosen by the type, which is then decoded. The query methods go through the entries in list
 * order.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import net.renvatec.kerberos.internal.EncryptionType;

public class PaDataList
{
	/**
	 * Protected so subclasses such as ExtendedPaDataList can read it; parse only appends, so
	 * repeated calls accumulate entries.
	 */
	protected List<PaData> entries;

	public PaDataList()
	{
		entries = new ArrayList<PaData>();
	}

	public final void parse(Asn1Sequence sequence) throws IOException
	{
		Enumeration<?> elements = sequence.getObjects();
		// Loops until the elements run out; each element adds exactly one PaData, even one with no
		// recognised fields.
		do
		{
			if (!elements.hasMoreElements())
				break;
			Enumeration<?> fields = DerSequence.getInstance(elements.nextElement()).getObjects();
			PaData paData = new PaData();
			Asn1TaggedObject tagged;
			while (fields.hasMoreElements())
			{
				// Only tags 1 and 2 are handled. The value choice at tag 2 relies on tag 1 coming
				// first; otherwise type is still 0 and falls into the unknown branch.
				switch ((tagged = TaggedObjectFactory.getInstance(fields.nextElement())).tagNo)
				{
					case 1:                  
						paData.type = Asn1Integer.getInstance(tagged).getValue().intValue();
						break;

					case 2:
						byte[] data = OctetString.getInstance(tagged).octets;
						PaDataValue value = null;
						// The value's structure depends on the padata-type read from tag 1
						switch (paData.type)
						{
							case 2:
								value = new PaEncryptedTimestamp();
								break;
							case 15:
								value = new PaDataCookie();
								if (data != null && data.length > 0)
									((PaDataCookie) value).cookie = ((OctetString) DerTaggedObject.fromByteArray(data).getObject()).octets;
								break;
							// Types 16, 18 and 132 are recognised but get a null value.
							case 16:
							case 18:
							case 132:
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
								// Unknown types are reported on standard output and stored with a
								// null value.
								System.out.println("==== unknown paDataType: " + paData.type);
								break;
						}
						// Cookie and bit-string values are already filled in above
						if (value != null && data != null && data.length > 0 && !(value instanceof PaDataBitString)
								&& !(value instanceof PaDataCookie))
							value.decode(DerSequence.fromByteArray(data));
						// The value is stored even when decode was skipped for empty bytes, so
						// type 19 with no bytes yields an EtypeInfo2 in its initial state.
						paData.value = value;
						break;
				}
			}
			entries.add(paData);
		}
		while (true);
	}

	/**
	 * Returns the first non-null salt across all type-19 entries in list order, or null if there
	 * is none.
	 */
	public final String getSalt()
	{
		Iterator iterator = entries.iterator();
		while (iterator.hasNext())
		{
			PaData paData;
			if ((paData = (PaData)iterator.next()).type == 19)
			{
				EtypeInfo2Entry[] etypeEntries;
				int j = (etypeEntries = ((EtypeInfo2)paData.value).entries).length; 
				for (int i = 0; i < j; i++)
				{
					EtypeInfo2Entry etypeEntry;
					if ((etypeEntry = etypeEntries[i]).salt != null)
						return etypeEntry.salt;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the cookie of the first type-15 entry, or null when there is none; a cookie parsed
	 * from empty bytes is also null.
	 */
	public final byte[] getCookie()
	{
		Iterator iterator = entries.iterator();
		PaData paData;
		do
			if (iterator.hasNext())
				paData = (PaData)iterator.next();
			else
				return null;
		while (paData.type != 15);
		return ((PaDataCookie)paData.value).cookie;
	}

	/**
	 * True as soon as any type-15 entry exists, so it can be true while getCookie returns null.
	 */
	public final boolean hasCookie()
	{
		Iterator iterator = entries.iterator();
		PaData paData;
		do
			if (iterator.hasNext())
				paData = (PaData)iterator.next();
			else
				return false;
		while (paData.type != 15);
		return true;
	}

	/**
	 * Gathers every non-null encryption type from all type-19 entries, keeping order and
	 * duplicates.
	 */
	public List<EncryptionType> getEncryptionTypes()
	{
		List encryptionTypes = new ArrayList();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext())
		{
			PaData paData;
			if ((paData = (PaData)iterator.next()).type == 19)
			{
				EtypeInfo2Entry[] etypeEntries;
				int j = (etypeEntries = ((EtypeInfo2)paData.value).entries).length;
				for (int i = 0; i < j; i++)
				{
					EtypeInfo2Entry etypeEntry;
					if ((etypeEntry = etypeEntries[i]).encryptionType != null)
						encryptionTypes.add(etypeEntry.encryptionType);
				}
			}
		}
		return encryptionTypes;
	}
}
