package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Asn1TsRequest implements Asn1Constructed
{
	// SEQUENCE {
	//  [0] version       INTEGER
	//  [1] negoTokens    OctetStringSeq -- optional
	//  [2] authInfo      OCTET STRING -- optional
	//  [3] pubKeyAuth    OCTET STRING -- optional
	//  [4] errorCode     INTEGER -- optional
	//  [5] clientNonce   OCTET STRING -- optional
	// }
	public int version = 2;
	
	public OctetStringSeq negoTokens;
	
	public byte[] authInfo; // optional
	public byte[] pubKeyAuth; // optional
	
	public int errorCode = 0; // optional, encoded only when positive
	
	public byte[] clientNonce; // optional
	
	public Asn1TsRequest()
	{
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
	 * @see com.privitra.Asn1Constructed#setElements(java.util.List)
	 */
	@Override
	public final void setElements(List<Asn1Object> list) throws IOException
	{
		for (Asn1Object i : list)
		{
			switch (i.getTag().number)
			{
				case 0:
					this.version = (((Asn1Tagged)i).decodeAs(Asn1Integer.class)).value.intValue();
					break;
				case 1:
					this.negoTokens = ((Asn1Tagged)i).decodeAs(OctetStringSeq.class);
					break;
				case 2:
					this.authInfo = ((Asn1Tagged)i).decodeAs(Asn1OctetString.class).content;
					break;
				case 3:
					this.pubKeyAuth = ((Asn1Tagged)i).decodeAs(Asn1OctetString.class).content;
					break;
				case 4:
					this.errorCode = (((Asn1Tagged)i).decodeAs(Asn1Integer.class)).value.intValue();
					break;
				case 5:
					this.clientNonce = ((Asn1Tagged)i).decodeAs(Asn1OctetString.class).content;
					break;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.privitra.Asn1Constructed#getElements()
	 */
	@Override
	public final List<Asn1Object> getElements()
	{
		List list = new ArrayList();
		list.add(Asn1Tagged.contextSpecific(0, new Asn1Integer(this.version)));
		if (this.negoTokens != null)
		{
			list.add(Asn1Tagged.contextSpecific(1, this.negoTokens));
		}
		if (this.authInfo != null)
		{
			list.add(Asn1Tagged.contextSpecific(2, new Asn1OctetString(this.authInfo)));
		}
		if (this.pubKeyAuth != null)
		{
			list.add(Asn1Tagged.contextSpecific(3, new Asn1OctetString(this.pubKeyAuth)));
		}
		if (this.errorCode > 0)
		{
			list.add(Asn1Tagged.contextSpecific(4, new Asn1Integer(this.errorCode)));
		}
		if (this.clientNonce != null)
		{
			list.add(Asn1Tagged.contextSpecific(5, new Asn1OctetString(this.clientNonce)));
		}
		return list;
	}
}
