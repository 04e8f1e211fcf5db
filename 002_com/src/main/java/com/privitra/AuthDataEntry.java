package com.privitra;

import java.io.IOException;

// Authorization data entry:
// SEQUENCE {
// - [0] ad-type INTEGER,
// - [1] ad-data OCTET STRING -- optional
// }
public final class AuthDataEntry
{
	private int adType;
	private byte[] adData;
	
	public AuthDataEntry()
	{
	}
	
	private AuthDataEntry(int adType, byte[] adData)
	{
		this.adType = adType;
		this.adData = adData;
	}

	/**
	 * @return deep copy.
	 */
	public final AuthDataEntry copy()
	{
		return new AuthDataEntry(this.adType, this.adData == null ? null : this.adData.clone());
	}
	
	/**
	 * @return encoded byte[]
	 */
	public final byte[] encode() throws IOException
	{
		DerWriter seq = new DerWriter();
		
		// [0]: ad-type INTEGER
		{
			DerWriter tagged = new DerWriter();
			tagged.writeIntValue(this.adType);
			
			seq.addTagged(DerTagging.of((byte) -128, true, (byte) 0), tagged);
		}
		
		if (this.adData != null)
		{
			// [1]: ad-data OCTET STRING
			DerWriter ad_data = new DerWriter();
			ad_data.writeOctetString(this.adData);
			seq.addTagged(DerTagging.of((byte) -128, true, (byte) 1), ad_data);
		}
		
		DerWriter result = new DerWriter();
		result.addTagged((byte) 48, seq);
		return result.toByteArray();
	}

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		return copy();
	}
}
