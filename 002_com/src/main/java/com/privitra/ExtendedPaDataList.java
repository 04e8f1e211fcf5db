/*
 * Collects encryption types exactly as the base PaDataList does. It goes through the entries in
 * order, reads each type-19 value as an EtypeInfo2, and appends every non-null encryptionType.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.renvatec.kerberos.internal.EncryptionType;

public final class ExtendedPaDataList extends PaDataList
{
	@Override
	public final List<EncryptionType> getEncryptionTypes()
	{
		// Duplicates are kept; the result is an empty list when there is no type-19 entry.
		List encryptionTypes = new ArrayList();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext())
		{
			PaData paData;
			if ((paData = (PaData) iterator.next()).type == 19)
			{
				EtypeInfo2Entry[] etypeEntries;
				int j = (etypeEntries = ((EtypeInfo2) paData.value).entries).length;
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
