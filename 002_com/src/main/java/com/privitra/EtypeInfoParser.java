/*
 * Reads nested ASN.1 encryption type information into a private list. Each outer element is a
 * sequence of entries. Each entry is a sequence of tagged fields, where tag 0 gives the type
 * number and tag 1 gives the salt as UTF-8 text. An entry that lacks either field is dropped. The
 * list is never cleared, so repeated calls add to it.
 */
package com.privitra;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class EtypeInfoParser
{
	private List<EtypeInfoEntry> entries = new ArrayList<EtypeInfoEntry>();

	public final void parseEtypeInfo(Asn1Sequence sequence) throws IOException, ChannelException
	{
		Enumeration<?> groups = sequence.getObjects();
		while (groups.hasMoreElements())
		{
			Enumeration<?> entrySequences = DerSequence.getInstance(groups.nextElement()).getObjects();
			while (entrySequences.hasMoreElements())
			{
				EtypeInfoEntry entry = null;
				// -1 means "not seen", so an entry that really encodes type -1 is also dropped.
				int etype = -1;
				PreAuthList salt = null;
				Enumeration<?> fields = DerSequence.getInstance(entrySequences.nextElement()).getObjects();
				while (fields.hasMoreElements())
				{
					Asn1TaggedObject tagged; 
					switch ((tagged = TaggedObjectFactory.getInstance(fields.nextElement())).tagNo)
					{
						case 0:
							etype = Asn1Integer.getInstance(tagged).getValue().intValue();
							break;
					
						case 1:
		                    // The octets are decoded as UTF-8, so invalid byte sequences become
		                    // replacement characters rather than errors.
		                    String str = new String(OctetString.getInstance(tagged).octets, StandardCharsets.UTF_8);
		                    salt = new PreAuthList(str);
							break;
					
						// Unknown tags are skipped rather than rejected.
						default:
							break;
					}
				}
				// Only complete entries are kept
				if ((etype != -1) && (salt != null))
				{
					entry = new EtypeInfoEntry(etype, salt);
					entries.add(entry);
				}
			}
		}
	}
}
