/*
 * Holds connection and login details and turns them into a credential string.
 * buildCredentialString writes the user name as a length-prefixed NAME= field. When a password is
 * set it adds a PASS= field from computePassword, which RC4-encrypts the length-prefixed UTF-16LE
 * password with an MD5 key taken from the domain and hex-encodes the result. findAttribute is a
 * separate text scanner that records where it stopped in lastIndex.
 */
package com.privitra;

import com.privitra.tools.DataUtil;
import com.privitra.tools.Hex;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssistanceTicket {

    public String host;
    public String domain;

    public String serverAddress;
    public NameIndex[] servers;

    public String username;

    public String password;

    public String workstation;

    public String clientName;
    
    public int type;

    public ControlHandler connection;

    /**
     * Written by findAttribute with the index of the closing quote, or -1 when no closing quote
     * follows. It is left unchanged when the attribute itself is not found.
     */
    public int lastIndex = 0;

    private static final Logger LOG = Logger.getLogger(AssistanceTicket.class.getName());

    /**
     * Returns the text between name=" and the next quote, searching from the index from. For a="x"
     * b="yz" with name b and from 0, the match is at 6, the value starts at 9, and the quote is at
     * 11, so it returns yz and sets lastIndex to 11.
     */
    public final String findAttribute(String xml, String name, int from) {
        String searchString = name + "=\"";
        int index;
        if ((index = xml.indexOf(searchString, from)) == -1) {
            return null;
        } else {
            from = index + searchString.length();
            index = xml.indexOf('\"', from);
            lastIndex = index;
            if (index == -1) {
                return null;
            }
            return xml.substring(from, index);
        }
    }

    /**
     * Returns null for a null or empty password. With password "ab" the UTF-16LE bytes number 4,
     * so the payload is an 8-byte array with 4 stored in its first four bytes. That gives 16
     * uppercase hex characters.
     */
    private String computePassword() throws UnsupportedEncodingException, NoSuchAlgorithmException {

        String result = null;

        if (password == null || password.length() == 0) {
            return result;
        }

        // A null domain throws here, and buildCredentialString catches it and omits the PASS
        // field.
        byte[] domainBytes = domain.getBytes("UTF-16LE");
        MessageDigest md5Digest = null;

        md5Digest = MessageDigest.getInstance("MD5");

        md5Digest.update(domainBytes);
        byte[] domainHash = md5Digest.digest();

        Rc4StreamCipher rc4 = new Rc4StreamCipher();
        rc4.setKey(domainHash);

        byte[] passwordBytes = password.getBytes("UTF-16LE");

        byte[] payload = new byte[4 + passwordBytes.length];
        
        DataUtil.setLittleEndian32(payload, 0, passwordBytes.length);
        System.arraycopy(passwordBytes, 0, payload, 4, passwordBytes.length);

        // Encrypts in place, overwriting payload with the cipher output.
        rc4.crypt(payload, 0, payload.length, payload, 0);

        result = new String(Hex.encodeHex(payload));

        return result.toUpperCase();
    }

    /**
     * Type 2 yields an empty string. Otherwise username must be non-null. Each count is the field
     * length including its 5-character prefix, so user bob gives 8;NAME=bob, and a 16-character
     * password field adds 21;PASS=... directly after it with no separator.
     */
    public final String buildCredentialString() {
        
        if(type == 2) {
            return "";
        }
        
        StringBuilder builder = new StringBuilder();

        builder.append(username.length() + 5);
        builder.append(';');

        builder.append("NAME=");
        builder.append(username);

        String assistantPassword = null;
        try {
        	assistantPassword = computePassword();
        } catch (Exception e) {
        	LOG.log(Level.SEVERE, e.getMessage(), e);
        }
        
        if (assistantPassword != null) {

            builder.append(assistantPassword.length() + 5);
            builder.append(';');

            builder.append("PASS=");
            builder.append(assistantPassword);
        }

        return builder.toString();
    }
}
