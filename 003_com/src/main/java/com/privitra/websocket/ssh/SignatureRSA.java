/*
 * Wraps JDK SHA1withRSA: init must run before a key is set, update feeds data, and sign returns
 * the JDK's signature bytes as they are.
 */
package com.privitra.websocket.ssh;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class SignatureRSA{
	Signature signature;
	KeyFactory keyFactory;
  	public void init()  throws Exception{
    		signature = Signature.getInstance("SHA1withRSA");
		keyFactory=KeyFactory.getInstance("RSA");
  	}
	/**
	 * RSAPublicKeySpec takes the modulus first, so npub is passed before epub whatever the
	 * parameter order; BigInteger reads both as big-endian two's complement.
	 */
	public void setPubKey(byte[] epub, byte[] npub) throws Exception{
		KeySpec publicKeySpec = new RSAPublicKeySpec(
			new BigInteger(npub),
			new BigInteger(epub));
		PublicKey publicKey= keyFactory.generatePublic(publicKeySpec);
		signature.initVerify(publicKey);
	}

	public void setPrvKey(byte[] d, byte[] n) throws Exception{
		KeySpec privateKeySpec = new RSAPrivateKeySpec(
			new BigInteger(n),
			new BigInteger(d));
		PrivateKey privateKey=keyFactory.generatePrivate(privateKeySpec);
		signature.initSign(privateKey);
	}

  	public byte[] sign() throws Exception{
    		return signature.sign();
  	}

  	public void update(byte[] H) throws Exception{
    		signature.update(H);
  	}

  	public boolean verify(byte[] sig) throws Exception{
   	 	byte[] tmp;
    		// Unwraps the same length-prefixed blob as SignatureDSA: a 7-byte name gives i = 11,
    		// the signature length is read from 11-14, and the signature is copied from 15.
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
		// RSA signatures need no DER rebuild, so the bytes go straight to the JDK.
		return signature.verify(sig);
  	}

}
