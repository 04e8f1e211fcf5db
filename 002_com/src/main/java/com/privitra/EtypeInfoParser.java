package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Collects etype and salt pairs from a sequence of sequences of entry sequences.
 */
public final class EtypeInfoParser
{
	private List<EtypeInfoEntry> entries = new ArrayList<EtypeInfoEntry>();

	public final void parseEtypeInfo(Asn1Sequence paramASN1Object) throws IOException, ChannelException
	{
		Enumeration<?> localEnumeration = paramASN1Object.getObjects();
		while (localEnumeration.hasMoreElements())
		{
			// Each outer element is itself a sequence holding the entry sequences.
			Enumeration<?> localEnumeration2 = DerSequence.getInstance(localEnumeration.nextElement()).getObjects();
			while (localEnumeration2.hasMoreElements())
			{
				EtypeInfoEntry localEtypeInfoEntry = null;
				// -1 marks an etype not yet seen, so an entry missing tag 0 is dropped.
				int etype = -1;
				PreAuthList salt = null;
				Enumeration<?> localEnumeration3 = DerSequence.getInstance(localEnumeration2.nextElement()).getObjects();
				while (localEnumeration3.hasMoreElements())
				{
					Asn1TaggedObject localTD; 
					switch ((localTD = TaggedObjectFactory.getInstance(localEnumeration3.nextElement())).tagNo)
					{
						case 0:
							etype = Asn1Integer.getInstance(localTD).getValue().intValue();
							break;
					
						case 1:
		                    String str = GeneralizedTime.getInstance(localTD).getTimeString();
		                    salt = new PreAuthList(str);
							break;
					
						default:
							// Unknown tags inside an entry are skipped without error.
							break;
					}
				}
				// Only complete entries are kept
				if ((etype != -1) && (salt != null))
				{
					localEtypeInfoEntry = new EtypeInfoEntry(etype, salt);
					entries.add(localEtypeInfoEntry);
				}
			}
		}
	}
}
