/*
 * Holds an ACL revision byte plus two known revision constants.
 */
package com.privitra.smb2.common.datatype;

public class ACL {
	
	public static final byte ACL_REVISION = 0x02;
	public static final byte ACL_REVISION_DS = 0x04;
	
	private byte revision;

}
