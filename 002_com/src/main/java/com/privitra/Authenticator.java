package com.privitra;

import java.io.IOException;
import java.math.BigInteger;

public final class Authenticator 
{
	public int pvno;
    public Realm clientRealm;
    public PrincipalName clientName;

    public HostAddresses hostAddresses; // optional
    public int cusec;
    public PreAuthList ctime; // optional
    public KeyData subKey; // optional
    public int seqNumber = -1; // optional
    private AuthDataSeq authorizationData; // optional
	
	public Authenticator()
	{
	}

	/**
	 * @return deep copy.
	 */
	public final Authenticator copy()
	{
		Authenticator copy = new Authenticator();
		copy.pvno = this.pvno;
		copy.clientRealm = this.clientRealm;
		copy.clientName = this.clientName.copy();
		if (this.hostAddresses != null)
		{
			copy.hostAddresses = this.hostAddresses.copy();
		}
		copy.cusec = this.cusec;
		if (this.ctime != null)
		{
			copy.ctime = new PreAuthList(this.ctime.text);
		}
		if (this.subKey != null)
		{
			copy.subKey = this.subKey.copy();
		}
		copy.seqNumber = this.seqNumber;
		if (this.authorizationData != null)
		{
			copy.authorizationData = this.authorizationData.copy();
		}
		return copy;
	}
	
	/**
	 * @return encoded byte[]
	 */
	public final byte[] encode() throws IOException
	{
		DerWriter version = new DerWriter();
		DerWriter sequence = new DerWriter();
		DerWriter container = new DerWriter();
		
		// [0]: pvno, integer
		version.writeInteger(BigInteger.valueOf(this.pvno));
		sequence.addTagged(DerTagging.of((byte) -128, true, (byte) 0), version);
		// [1]: clientRealm
		sequence.addTagged(DerTagging.of((byte) -128, true, (byte) 1), this.clientRealm.encode());
		// [2]: clientName, PrincipalName
		sequence.addTagged(DerTagging.of((byte) -128, true, (byte) 2), this.clientName.toAsn1().getEncoded());
		// [3]: hostAddresses (optional)
		if (this.hostAddresses != null)
		{
			sequence.addTagged(DerTagging.of((byte) -128, true, (byte) 3), this.hostAddresses.encode());
		}
		// [4]: cusec, integer
		{
			{
				DerWriter wrapper = new DerWriter();
				wrapper.writeInteger(BigInteger.valueOf(this.cusec));
				
				sequence.addTagged(DerTagging.of((byte) -128, true, (byte) 4), wrapper);
			}
			// [5]: ctime (optional)
			if (this.ctime != null)
			{
				sequence.addTagged(DerTagging.of((byte) -128, true, (byte) 5), this.ctime.encode());
			}
			// [6]: subKey (optional)
			if (this.subKey != null)
			{
				sequence.addTagged(DerTagging.of((byte) -128, true, (byte) 6), this.subKey.encode());
			}
			// [7]: seqNumber (optional)
			if (this.seqNumber != -1)
			{
				DerWriter wrapper = new DerWriter();
				wrapper.writeInteger(BigInteger.valueOf(this.seqNumber));
				
				sequence.addTagged(DerTagging.of((byte) -128, true, (byte) 7), wrapper);
			}
			// [8]: authorizationData (optional)
			if (this.authorizationData != null)
			{
				sequence.addTagged(DerTagging.of((byte) -128, true, (byte) 8), this.authorizationData.encode());
			}
		}
		// Wrap the fields in a SEQUENCE
		container.addTagged((byte) 48, sequence);
		// Outer [APPLICATION 2] tag
		DerWriter result = new DerWriter();
		
		{
			result.addTagged(DerTagging.of((byte) 64, true, (byte) 2), container);
		}
		return result.toByteArray();
	}
	
	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		return copy();
	}
}
