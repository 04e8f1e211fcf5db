/*
 * Builds the NTLM AUTHENTICATE message from the fields set on it. toDataView writes the fixed
 * header: signature, type 3, six length/maxlength/offset descriptors, negotiate flags and version
 * bytes. The payloads then follow in descriptor order, so each offset is a running sum that starts
 * at the header size. Null fields give a zero-length descriptor and no payload bytes, and strings
 * are sent as UTF-16LE.
 */
package com.privitra;

import java.io.UnsupportedEncodingException;

import net.renvatec.utils.DataView;

public final class NtlmAuthenticateMessage extends NtlmMessage
{
    public byte[] ntResponse;
    public String domainName;
    public String userName;
    public String workstationName;
    public byte[] sessionKey;
    public PayloadBlocks targetInfo;
    public byte[] lmResponse;

    public NtlmAuthenticateMessage()
    {

    }

    public final DataView toDataView() throws UnsupportedEncodingException
    {
        DataView view = new DataView(0x1000);
        view.setBytes(signature);
        view.setLittleEndian32(0x03);

        //1) LmChallengeResponseFields
        int offset = 0x48;
        int lmlength = lmResponse == null ? 0 : lmResponse.length;
        view.setLittleEndian16(lmlength);
        view.setLittleEndian16(lmlength);
        view.setLittleEndian32(offset);
        offset += lmlength;

        //2) NtChallengeResponseFields
        int ntlength = targetInfo == null ? 0 : targetInfo.payload.length + targetInfo.header.length;
        view.setLittleEndian16(ntlength);
        view.setLittleEndian16(ntlength);
        view.setLittleEndian32(offset);
        offset += ntlength;


        //3) DomainNameFields
        byte[] domainNameBuffer = new byte[0];
        int domainNameLength = 0;
        if(domainName != null)
        {
            // Each UTF-16LE char takes two bytes, so the domain "AB" gives length 4 and moves the
            // next offset by 4.
            domainNameBuffer = domainName.getBytes("UTF-16LE");
            domainNameLength = domainNameBuffer.length;
        }
        view.setLittleEndian16(domainNameLength);
        view.setLittleEndian16(domainNameLength);
        view.setLittleEndian32(offset);
        offset += domainNameLength;

        //4) UserNameFields
        byte[] userNameBuffer = new byte[0];
        int userNameLength = 0;
        if(userName != null)
        {
            userNameBuffer = userName.getBytes("UTF-16LE");
            userNameLength = userNameBuffer.length;
        }
        view.setLittleEndian16(userNameLength);
        view.setLittleEndian16(userNameLength);
        view.setLittleEndian32(offset);
        offset+= userNameLength;

        //5) WorkStationFields
        byte[] workStationBuffer = new byte[0];
        int workStationLength = 0;
        if(workstationName != null)
        {
            workStationBuffer = workstationName.getBytes("UTF-16LE");
            workStationLength = workStationBuffer.length;
        }
        view.setLittleEndian16(workStationLength);
        view.setLittleEndian16(workStationLength);
        view.setLittleEndian32(offset);
        offset += workStationLength;

        //6) EncryptedRandomSessionKeyFields
        int encryptedLen = sessionKey == null ? 0 : sessionKey.length;
        view.setLittleEndian16(encryptedLen);
        view.setLittleEndian16(encryptedLen);
        view.setLittleEndian32(offset);
        offset += encryptedLen;

        //7) NegotiateFlags
        view.setLittleEndian32(0xE0088275);

        //8) Version
        view.setBytes(trailer);
        
        // Payloads must follow the descriptor order (LM, NT, domain, user, workstation, key). Any
        // other order would not match the offsets computed above.
        if(lmResponse != null){
            view.setBytes(lmResponse);
        }
        
        if(targetInfo != null){
            view.setBytes(targetInfo.header);
            view.setBytes(targetInfo.payload);
        }

        //domain name
        if(domainName != null)
            view.setBytes(domainNameBuffer);
        
        if(userName != null) 
            view.setBytes(userNameBuffer);
        
        if(workstationName != null)
            view.setBytes(workStationBuffer);
        
        if(sessionKey != null)
            view.setBytes(sessionKey);
        view.markEnd();
        return view;
    }

}
