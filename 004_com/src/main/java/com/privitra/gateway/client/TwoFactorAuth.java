/*
 * Stores and checks per-user TOTP secrets kept in ClientStore under a SHA-512 hash of the user
 * name. createIfAbsent makes a record that starts disabled with a random 20-byte secret,
 * get2FAQRPng shows it as a QR code, and setTwoFA enables or deletes it only after a valid code.
 * Lookups try the exact name first and then its lower-case form, while createIfAbsent stores under
 * the lower-case hash. Code checks are rate-limited per name and reject codes already accepted.
 */
package com.privitra.gateway.client;

import com.google.zxing.WriterException;
import com.privitra.gateway.Config;
import com.privitra.ProtocolUtil;
import com.privitra.tools.Hex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TwoFactorAuth {
	/**
	 * Values returned by getStaus: no record, record not enabled, record enabled.
	 */
	public static int STATUS_NONE=0;
	public static int STATUS_DISABLED=1;
	public static int STATUS_ENABLED=2;
		
	public boolean enabled;
	public byte[] secret;	
	/**
	 * Hash key the record was found or stored under, set by the lookup so that updates and deletes
	 * hit the same entry; transient, so Java serialization skips it.
	 */
	public transient byte[] digest;
	private static final Logger logger=Logger.getLogger("TwoFactorAuth");

	public TwoFactorAuth(byte[] secret, boolean enabled) {
		this.secret = secret;
		this.enabled = enabled;
	}
	
	
	/**
	 * Layout is 21 bytes: byte 0 is 1 when enabled, and bytes 1 to 20 hold the secret, which must
	 * have at least 20 bytes.
	 */
	public byte[] toBytes(){
		byte[] bytes=new byte[21];
		bytes[0]=enabled?(byte)1:(byte)0;
		System.arraycopy(secret, 0, bytes, 1, 20);
		return bytes;
	}
	
	/**
	 * Inverse of toBytes; any length but 21 gives null, and only a first byte of exactly 1 means
	 * enabled.
	 */
	public static TwoFactorAuth fromBytes(byte[] bytes){
		if(bytes==null ||bytes.length!=21)
			return null;
		byte[] secret=new byte[20];
		System.arraycopy(bytes, 1, secret, 0, 20);
		boolean enabled=bytes[0]==(byte)1;
		TwoFactorAuth ret=new TwoFactorAuth(secret, enabled);
		return ret;
	}
	
	/**
	 * Hashes a fixed prefix plus the name as UTF-8 with SHA-512, so the store is keyed by a
	 * 64-byte digest instead of the name.
	 */
	private static final byte[] getHash(String userName) throws NoSuchAlgorithmException{
		String str="Spark Secret Key "+userName;
		MessageDigest digest=MessageDigest.getInstance("SHA-512");
		byte[] hash=null;
		try {
			hash=digest.digest(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e){
			logger.log(Level.SEVERE, "User name hash", e);
		}
		return hash;
	}
	
	/**
	 * Returns null when 2FA is off in config. Otherwise it creates the record if needed and puts
	 * the base32 secret in a TOTP URI, which is rendered as a PNG.
	 */
	public static byte[] get2FAQRPng(String userName, int width, int height,String company) throws NoSuchAlgorithmException, WriterException, IOException{
		if(Config.getInstance().getTwoFA()==0)
			return null;
		TwoFactorAuth tfa=TwoFactorAuth.createIfAbsent(userName);
		String uri=ProtocolUtil.buildTotpUri(ProtocolUtil.base32Encode(tfa.secret), userName, company);
		return ProtocolUtil.createQrCodePng(uri, height, width);	
	}
	
	/**
	 * Tries the exact name, then the lower-case name if it differs, for example "User1" then
	 * "user1".
	 */
	private static TwoFactorAuth getTwoFactorAuth(String userName) throws NoSuchAlgorithmException{
		if(Config.getInstance().getTwoFA()==0)
			return null;
		ClientStore store=ClientStore.getInstance();
		byte[] hash=getHash(userName);
		TwoFactorAuth ret=store.get(hash);
		String lower=userName.toLowerCase();
		if(ret==null && !lower.equals(userName)) {
			hash=getHash(lower);
			ret=store.get(hash);
		}
		if(ret!=null)
			ret.digest=hash;
		return ret;
	}
	
	public static int getStaus(String userName){
		TwoFactorAuth tfa;
		try {
			tfa = getTwoFactorAuth(userName);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		if(tfa==null)
			return STATUS_NONE;
		if(tfa.enabled)
			return STATUS_ENABLED;
		return STATUS_DISABLED;
	}
	
	public static boolean verifyCode(String userName, String code) {   
		boolean verified;
		try {
			// Fails when 2FA is off or the user has no record.
			TwoFactorAuth tfa=getTwoFactorAuth(userName);
			if(tfa==null)
				return false;
			verified=verifyProtectedCode(tfa.secret, code, userName);
		} catch (NoSuchAlgorithmException e) {
			// Algorithm errors are logged and count as a failed check.
			logger.log(Level.SEVERE,"2FA",e);
			return false;
		} 
       
		return verified;   		
	}
	
	/** 
	 * 
	 * @param userName
	 * @param close close the store after delete
	 */
	public static boolean delete(String userName, boolean close) throws NoSuchAlgorithmException{
		ClientStore store=ClientStore.getInstance();
		// Deletes the exact-case key, falling back to lower case like the lookup.
		byte[] deleted=store.delete(getHash(userName));
		if(deleted==null && !userName.toLowerCase().equals(userName))
			deleted=store.delete(getHash(userName.toLowerCase()));
		// Commits only when something was removed, but closes whenever close is true.
		if(deleted!=null)
			store.commit();
		if(close)
			store.close();
		if(deleted!=null)
			return true;
		return false;
	}
	
	/**
	 * New records start disabled under the lower-case name's hash, which the lower-case fallback
	 * in the lookup finds for any casing of the name.
	 */
	public static TwoFactorAuth createIfAbsent(String userName) throws NoSuchAlgorithmException {
		TwoFactorAuth ret=TwoFactorAuth.getTwoFactorAuth(userName);
		if(ret==null){
			ClientStore store=ClientStore.getInstance();
			SecureRandom sr=new SecureRandom();
			byte[] secret=new byte[20];
			sr.nextBytes(secret);
			byte[] hash=getHash(userName.toLowerCase());
			ret=new TwoFactorAuth(secret,false);
			ret.digest=hash;
			store.put(hash, ret);
			store.commit();
			if(logger.isLoggable(Level.FINEST))
				logger.finest("created skey "+Arrays.toString(hash)+
					" for "+userName);
		}
		return ret;
	}
	
	/**
	 * Either change needs a valid current code. Disabling removes the record entirely, so a later
	 * createIfAbsent makes a new secret.
	 */
	public static boolean setTwoFA(String userName, boolean enabled, String code) throws NoSuchAlgorithmException{
		TwoFactorAuth tfa=getTwoFactorAuth(userName);
		if(tfa==null)
			return false;
		boolean ret=verifyProtectedCode(tfa.secret, code, userName);
		logger.fine("setTwoFa, enable:"+enabled+" code:"+code);
		if(ret){
			ClientStore store=ClientStore.getInstance();	
			if(enabled==false)
				store.delete(tfa.digest);
			else{
				tfa.enabled=true;
				store.put(tfa.digest, tfa);				
			}
			store.commit();
			logger.fine("setTwoFa sucess");
		}
		return ret;
	}
	
	/**
	 * Codes already accepted, shared across all users and trimmed in verifyProtectedCode.
	 */
	private static List<String> usedCode=Collections.synchronizedList(new ArrayList<String>(999));	
	private static AccessControl control=new AccessControl(new AcessTimeControl(3));
	
	/**
	 * The expected code is the TOTP for the current 30-second step (currentTimeMillis / 30000) of
	 * the hex-encoded secret, so only the current window matches. Every attempt, right or wrong,
	 * goes through control.access keyed by the name's hashCode, which can reject even a correct
	 * code. A matching code already in usedCode is refused; otherwise it is recorded, and once the
	 * list passes 999 entries 100 are removed.
	 */
	private static boolean verifyProtectedCode(byte[] secret, String code,String name) {   
        String hexKey =new String(Hex.encodeHex(secret));   
        
        String generatCode =ProtocolUtil.generateTotp(System.currentTimeMillis()/30000, hexKey);   
        boolean ret= code.equals(generatCode);	
        if(control.access(name.hashCode(), ret)==false){
    	   logger.severe("Two Factor Auth failed too many times for " +name);
    	   ret=false;
        }else if(ret==false){
    	   logger.fine("No match, expected:"+code);
    	   ret=false;
       }else if(usedCode.contains(code)){
       		logger.warning("Resuing 2fa code: "+code);
       		ret=false;
       }else{
    	   usedCode.add(generatCode);
    	   if(usedCode.size()>999)
    		   for(int i=0;i<100;i++)
    			   usedCode.remove(i);
        }
        return ret;
	}

}
