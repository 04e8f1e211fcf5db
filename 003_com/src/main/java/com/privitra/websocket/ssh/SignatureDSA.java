/*
 * Wraps JDK SHA1withDSA: init must run first, then setPubKey or setPrvKey binds a key and update
 * feeds data. sign and verify convert between the JDK's DER sequence of two integers and a 40-byte
 * r then s form.
 */
package com.privitra.websocket.ssh;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.KeySpec;

public class SignatureDSA{
	Signature signature;
	KeyFactory keyFactory;
  	public void init()  throws Exception{
	    	signature = Signature.getInstance("SHA1withDSA");
		keyFactory=KeyFactory.getInstance("DSA");
  	}
	/**
	 * BigInteger reads each array as big-endian two's complement, so a value with its top bit set
	 * needs a leading zero byte to stay positive.
	 */
	public void setPubKey(byte[] y, byte[] p, byte[] q, byte[] g) throws Exception{
    		KeySpec publicKSpec = new DSAPublicKeySpec(
			new BigInteger(y),
			new BigInteger(p),
			new BigInteger(q),
			new BigInteger(g));
		PublicKey publicKey= keyFactory.generatePublic(publicKSpec);
		signature.initVerify(publicKey);
	}

	public void setPrvKey(byte[] x, byte[] p, byte[] q, byte[] g) throws Exception{
		KeySpec privateKSpec = new DSAPrivateKeySpec(
			new BigInteger(x),
			new BigInteger(p),
			new BigInteger(q),
			new BigInteger(g));
		PrivateKey privateKey=keyFactory.generatePrivate(privateKSpec);
		signature.initSign(privateKey);
	}

  	/**
  	 * Reads r's length at tmp[3] and s's length just after r, then right-aligns each in 20 bytes:
  	 * a 21-byte value drops its sign byte, a 19-byte value gets one leading zero.
  	 */
  	public byte[] sign() throws Exception{
    		byte[] tmp=signature.sign();
		byte[] sig_r=new byte[tmp[3]&0xff];
		System.arraycopy(tmp, 4, sig_r, 0, sig_r.length);
		byte[] sig_s=new byte[tmp[4+1+sig_r.length]&0xff];
		System.arraycopy(tmp, 4+1+sig_r.length+1, sig_s, 0, sig_s.length);
		tmp=new byte[40];
		System.arraycopy(sig_r, sig_r.length>20?1:0, tmp, sig_r.length>20?0:20-sig_r.length, sig_r.length>20?20:sig_r.length);
		System.arraycopy(sig_s, sig_s.length>20?1:0, tmp, sig_s.length>20?20:40-sig_s.length, sig_s.length>20?20:sig_s.length);
		return tmp;
  	}

  	public void update(byte[] H) throws Exception{
    		signature.update(H);
  	}

  	public boolean verify(byte[] sig) throws Exception{
   	 	byte[] tmp;
    		// Three leading zero bytes mark a wrapped blob: skip the length-prefixed name, read
    		// the length-prefixed signature, and return false if either length runs past the
    		// array.
    		if(sig[0]==0 && sig[1]==0 && sig[2]==0){
        		int i=(((sig[0]<<24)&0xff000000)|
                       	       ((sig[1]<<16)&0x00ff0000)|
                               ((sig[2]<<8)&0x0000ff00)|
			       sig[3]&0xff)+4;
			if(i+4>sig.length){
				return false;
			}
			int len=((sig[i++]<<24)&0xff000000)|
			 ((sig[i++]<<16)&0x00ff0000)|
			 ((sig[i++]<<8)&0x0000ff00)|
			 sig[i++]&0xff;
			if(len<0 || len>sig.length-i){
				return false;
			}
			tmp=new byte[len];
			System.arraycopy(sig, i, tmp, 0, tmp.length);
			sig=tmp;
		}
		if(sig.length<40){
			return false;
		}
		// Adds a zero byte before r or s when its top bit is set; with only r's set, tmp[1] is
		// 0x2d, r starts at 5 and s at 27 in 47 bytes.
		int foo=((sig[0]&0x80)!=0) ?  1 : 0;
		int bar=((sig[20]&0x80)!=0) ? 1 : 0;
		tmp=new byte[6+sig.length+foo+bar];
		tmp[0]=(byte)0x30;
		tmp[1]=(byte)(0x2c+foo+bar);
		tmp[2]=(byte)0x2;
		tmp[3]=(byte)(0x14+foo);
		System.arraycopy(sig, 0, tmp, 4+foo, 20);
		tmp[4+tmp[3]]=(byte)0x2;
		tmp[4+tmp[3]+1]=(byte)(0x14+bar);
		System.arraycopy(sig, 20, tmp, 4+tmp[3]+2+bar, 20);
		return signature.verify(tmp);
  	}
}
