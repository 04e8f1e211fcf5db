package com.privitra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import net.renvatec.kerberos.internal.EncryptionType;
import net.renvatec.kerberos.type.KdcOption;

/**
 * Global Kerberos settings.
 */
public final class KerberosConfig
{
	/**
	 * Constant: Default lifetime of Kerberos tickets in seconds.
	 */
	private static long defaultLifetimeSeconds = 24 * 60 * 60;

	/**
	 * KDC options
	 */
	public EnumSet<KdcOption> kdcOptions = EnumSet.of(
		KdcOption.RENEWABLE,
		KdcOption.RENEWABLE_OK,
		KdcOption.CANONICALIZE,
		KdcOption.FORWARDABLE);

	private boolean allowWeakTypes = false;

	/**
	 * A list of supported encryption types. Default is: AES256_CTS_HMAC_SHA1_96
	 * and AES128_CTS_HMAC_SHA1_96.
	 */
	private List<EncryptionType> encryptionTypes =
		new ArrayList<EncryptionType>(
			Arrays.asList(
				new EncryptionType[] {
					// In order of desire
					EncryptionType.AES256_CTS_HMAC_SHA1_96,
					EncryptionType.AES128_CTS_HMAC_SHA1_96
				}));

	private EncryptionType preferredEncryptionType;

	/**
	 * The requested mechanism OIDs to use for GSS-API.
	 */
	public List<ObjectId> mechanismOids = new ArrayList<ObjectId>(
		Arrays.asList(
			new ObjectId[] {
				new ObjectId("1.2.840.48018.1.2.2"),		// MS KRB5
				new ObjectId("1.2.840.113554.1.2.2"),		// KRB5
				new ObjectId("1.3.6.1.4.1.311.2.2.30"), 	// MS NEGOEX
				new ObjectId("1.3.6.1.4.1.311.2.2.10")		// MS NTLM
			}));

	public String realm;

	/**
	 * Default constructor. Sets the preferred encryption type to the first configured one.
	 */
	public KerberosConfig()
	{
		this.preferredEncryptionType = this.encryptionTypes.get(0);
	}

	/**
	 * Returns the values of the encryption types of the configuration.
	 * @param includeWeak
	 *            True if RC2_CBC_ENV and DES3_CBC_ENV should be appended.
	 * @return
	 *         An array of encryption type values.
	 */
	public final int[] getEncryptionTypeValues(boolean includeWeak)
	{
		int[] types = new int[includeWeak ? this.encryptionTypes.size() + 2 : this.encryptionTypes.size()];
		int index = 0;
		
		for (EncryptionType next : this.encryptionTypes)
		{
			types[index] = next.getValue();
			index++;
		}
		
		if (includeWeak)
		{
			types[index++] = EncryptionType.RC2_CBC_ENV.getValue();
			types[index] = EncryptionType.DES3_CBC_ENV.getValue();
		}
		return types;
	}

	/**
	 * Gets the preferred encryption type. Returns the first supported encryption
	 * type.
	 * 
	 * @return the preferred encryption type.
	 */
	public final EncryptionType getPreferredEncryptionType()
	{
		if (this.preferredEncryptionType == null)
		{
			List<EncryptionType> types = EncryptionTypes.supportedTypes(this.encryptionTypes);
			if (!types.isEmpty())
			{
				this.preferredEncryptionType = types.get(0);
			}
		}
		return this.preferredEncryptionType;
	}

	public final void setEncryptionTypes(List<EncryptionType> value)
	{
		this.encryptionTypes = value;
		if (this.preferredEncryptionType == null)
		{
			this.preferredEncryptionType = value.get(0);
		}
		else if (!this.encryptionTypes.contains(this.preferredEncryptionType))
		{
			this.preferredEncryptionType = value.get(0);
		}
	}
	
	public static long getLifetimeMillis()
	{
		return defaultLifetimeSeconds * 1000L;
	}
}
