/*
 * Adapts the JDK SHA-1 MessageDigest to HashInterface; init must run before update or digest, and
 * getBlockSize reports 20, the SHA-1 output length in bytes.
 */
package com.privitra.websocket.ssh;

import java.security.MessageDigest;

public class SHA1 implements HashInterface{
	MessageDigest messageDigest;
	@Override
	public int getBlockSize(){return 20;}
	@Override
	public void init() throws Exception{
		try{
		  messageDigest=MessageDigest.getInstance("SHA-1");
		}
		catch(Exception e){ System.err.println(e); } 
	}
	@Override
	public void update(byte[] foo, int s, int l) throws Exception{
		messageDigest.update(foo, s, l);
	}
	@Override
	public byte[] digest() throws Exception{
		return messageDigest.digest();
	}
}
