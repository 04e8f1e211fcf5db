package com.privitra;

/**
 * The operation that a Remote Guard payload asks the credential callback to perform.
 */
public enum ChannelContext
{
	RG_CB_OPT_ENC_PAYLOAD,
	RG_CB_OPT_DEC_PAYLOAD,
	RG_CB_OPT_VALID_ENCED_KEY,
	RG_CB_OPT_COMP_TGS_CHSUM,
	RG_CB_OPT_ENC_DATA_WITH_KEY,
	RG_CB_OPT_DEC_DATA_WITH_KEY,
	RG_CB_OPT_ENC_DATA_WITH_SHARED_KEY,
	RG_CB_OPT_DEC_DATA_WITH_SHARED_KEY
}
