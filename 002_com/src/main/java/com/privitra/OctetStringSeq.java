package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OctetStringSeq implements Asn1Constructed
{
	public byte[][] values;
	
	public OctetStringSeq()
	{
	}
	
	public OctetStringSeq(byte[][] values)
	{
		this.values = values;
	}
	
	/* (non-Javadoc)
	 * @see com.privitra.Asn1Constructed#getTag()
	 */
	@Override
	public final Tag getTag()
	{
		return Tag.SEQUENCE;
	}
	
	/* (non-Javadoc)
	 * @see com.privitra.Asn1Constructed#getElements()
	 */
	@Override
	public final List<Asn1Object> getElements()
	{
		List list = new ArrayList();
		for (byte[] i : values)
		{
			// Each value becomes SEQUENCE { [0] OCTET STRING }
			Asn1Sequence seq = new Asn1Sequence();
			seq.elements.add(Asn1Tagged.contextSpecific(0, new Asn1OctetString(i)));
			list.add(seq);
		}
		return list;
	}
	
	/* (non-Javadoc)
	 * @see com.privitra.Asn1Constructed#setElements(java.util.List)
	 */
	@Override
	public final void setElements(List<Asn1Object> list)
	{
		int size = list.size();
		values = new byte[size][];
		try
		{
			for (int i = 0; i < size; i++)
			{
				Asn1Tagged tagged =
					// (ContextSpecific[0] OCTET STRING)
					// Extract the OCTET STRING from its envelope.
					(Asn1Tagged)((Asn1Sequence)list.get(i)).elements.get(0);
				values[i] = tagged.decodeAs(Asn1OctetString.class).content;
			}
		}
		catch (IOException ex)
		{
			throw new Asn1Exception(ex);
		}
	}
}
