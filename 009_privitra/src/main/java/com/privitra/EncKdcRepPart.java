/*
 * Decodes the encrypted part of a KDC reply from DER bytes into fields. decode skips the outer tag
 * and length, parses the remaining bytes as one constructed value and walks its elements,
 * dispatching on each element's tag number from 0 to 12 and ignoring any other. Each tag fills one
 * field and replaces any earlier value, while fields whose tag never appears keep their previous
 * value. The server realm must come before the server name for the name to receive it.
 */
package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

import net.renvatec.utils.DataView;

public class EncKdcRepPart {
    public KeyData key;
    private LastReq lastRequest;
    public int nonce;
    private KerberosTime keyExpiration;
    private KerberosFlags flags;
    private KerberosTime authTime;
    private KerberosTime startTime;
    private KerberosTime endTime;
    public KerberosTime renewTill;
    private Realm serverRealm;
    private PrincipalName serverName;
    private TaggedValueList clientAddresses;
    private EncryptedPaData encryptedPaData;

    public final void decode(byte[] data) throws IOException, ChannelException {
        // Writes the input length to standard output on every call.
        System.out.println(new StringBuilder("==== EncKdcRepPart decode() buf len = ").append(data.length).toString());
        DataView dataView = new DataView(data);
        // readTag and readLength move the view past the outer wrapper, so getAvailableBytes starts
        // at the inner constructed value.
        KerberosUtils.readTag(dataView);
        KerberosUtils.readLength(dataView);
        AsnConstructed asnConstructed = (AsnConstructed) AsnConstructed.getInstance(dataView.getAvailableBytes());
        Enumeration fields = asnConstructed.getObjects();
        while (fields.hasMoreElements()) {
            AsnElement element = AsnElementParser.parse(fields.nextElement());
            AsnSequence sequence;
            String text;
            AsnConstructed constructed;
            // Tags 3 and 5 to 8 carry time strings, tag 4 is a bit string turned into flags, and
            // tags 0, 1, 10 and 11 are constructed values decoded by their own classes.
            switch (element.tagNo) {
                case 0:
                    sequence = AsnConstructed.getInstance(element);
                    this.key = new KeyData();
                    this.key.decode(sequence);
                    break;
                case 1:
                    sequence = AsnConstructed.getInstance(element);
                    this.lastRequest = new LastReq();
                    this.lastRequest.parse(sequence);
                    break;
                case 2:
                    this.nonce = AsnInteger.getInstance(element).getValue().intValue();
                    break;
                case 3:
                    text = AsnText.getInstance(element).getString();
                    this.keyExpiration = new KerberosTime(text);
                    break;
                case 4:
                    byte[] bits = AsnBitString.getInstance(element).getBytes();
                    this.flags = new KerberosFlags(bits);
                    break;
                case 5:
                    text = AsnText.getInstance(element).getString();
                    this.authTime = new KerberosTime(text);
                    break;
                case 6:
                    text = AsnText.getInstance(element).getString();
                    this.startTime = new KerberosTime(text);
                    break;
                case 7:
                    text = AsnText.getInstance(element).getString();
                    this.endTime = new KerberosTime(text);
                    break;
                case 8:
                    text = AsnText.getInstance(element).getString();
                    this.renewTill = new KerberosTime(text);
                    break;
                case 9:
                    // The realm text comes from toString of the general string object, not from
                    // getString as the time fields do.
                    text = AsnGeneralString.getInstance(element).toString();
                    this.serverRealm = new Realm(text);
                    break;
                case 10:
                    sequence = AsnConstructed.getInstance(element);
                    this.serverName = new PrincipalName();
                    this.serverName.decode(sequence);
                    // Order matters: with tag 9 before tag 10 in the input, the name gets the
                    // realm; if tag 9 comes later or is absent, the name keeps whatever realm its
                    // own decode set.
                    if (this.serverRealm != null) {
                        this.serverName.realm = this.serverRealm;
                        break;
                    }
                    break;
                case 11:
                    sequence = AsnConstructed.getInstance(element);
                    this.clientAddresses = new TaggedValueList();
                    this.clientAddresses.decode(sequence);
                    break;
                case 12:
                    // Tag 12 is cast straight from getObject instead of going through getInstance,
                    // so a non-constructed inner object throws ClassCastException.
                    constructed = (AsnConstructed) element.getObject();
                    this.encryptedPaData = new EncryptedPaData();
                    this.encryptedPaData.decode(constructed);
                    break;
                default:
                    break;
            }
        }
    }
}
