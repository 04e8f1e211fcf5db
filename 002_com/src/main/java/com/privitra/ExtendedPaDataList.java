package com.privitra;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.renvatec.kerberos.internal.EncryptionType;

/**
 * Collects the encryption types from every padata entry of type 19.
 */
public final class ExtendedPaDataList extends PaDataList
{
	@Override
	public final List<EncryptionType> getEncryptionTypes()
	{
		List localList = new ArrayList();
		Iterator localIterator1 = entries.iterator();
		while (localIterator1.hasNext())
		{
			PaData localPaData;
			if ((localPaData = (PaData) localIterator1.next()).type == 19)
			{
				EtypeInfo2Entry[] arrayOfEntries;
				// Assumes each type-19 value is an EtypeInfo2; any other value type throws
				// ClassCastException.
				int j = (arrayOfEntries = ((EtypeInfo2) localPaData.value).entries).length;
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
