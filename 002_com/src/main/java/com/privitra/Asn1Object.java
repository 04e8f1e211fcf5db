/*
 * Defines the element contract: each type reports its tag and converts its content octets, and the
 * defaults here do the shared DER framing. encode writes the identifier octets, then the length
 * and content from getContent. decode and readElement read a tag and an Asn1Contents, then call
 * checkTag before setContent, which lets tag-adopting types store the tag first. readElement picks
 * the concrete class from the identifier, and convertTo turns an already parsed element into
 * another element class.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface Asn1Object {
    public Tag getTag();

    /**
     * Throws when this type's tag differs from the one read; a type whose getTag returns null
     * accepts any tag. Sequence, Set, Tagged and Unknown override this.
     */
    public default void checkTag(Tag tag) {
        Tag t = getTag();
        if (t != null && !t.equals(tag)) {
            throw new Asn1Exception("Actual tag: " + tag.toString() + " Expected: " + t.toString());
        }
    }

    public Asn1Contents getContent();

    public void setContent(Asn1Contents c) throws IOException;

    public default void encode(DerOutput os) throws IOException {
        Tag tag = getTag();
        boolean hasLongForm = (tag.number > 0x1e);
        // The identifier octet holds the class in the top two bits, 0x20 for constructed, and the
        // number in the low five bits, or 0x1f when the number exceeds 30.
        os.writeByte(tag.tagClass.value << 6 | (tag.primitive ? 0 : 0x20) | (hasLongForm ? 0x1f : tag.number));

        if (hasLongForm) {
            // Splits the number into 7-bit groups, lowest first, then writes them highest first
            // with 0x80 set on all but the last; e.g. 200 becomes 0x81 0x48.
            int i = tag.number;
            List<Integer> buf = new ArrayList<>(5);
            do {
                buf.add(i & 0x7f);
                i >>= 7;
            } while (i != 0);

            for (int j = buf.size() - 1; j >= 0; j--) {
                if (j > 0) {
                    os.writeByte(buf.get(j) | 0x80);
                } else {
                    os.writeByte(buf.get(j));
                }
            }
        }

        Asn1Contents contents = getContent();
        contents.length.encode(os);
        int length = contents.length.value;
        // A definite length must match the actual size of the content array, or it throws before
        // any content is written.
        if (length > 0) {
            if (contents.content.length != length) {
                throw new RuntimeException("Length is " + length +
                        " but actual content length is " + contents.content.length);
            }
            os.writeBytes(contents.content, length);
        } else if (length == 0) {
            if (contents.content.length != 0) {
                throw new RuntimeException("Length is 0, but actual content length is " + contents.content.length);
            }
        } else if (length == -1) {
            // Indefinite content holds no marker, so 00 00 is written after it.
            os.writeBytes(contents.content, contents.content.length);
            os.writeByte(0);
            os.writeByte(0);
        }
    }

    public default void decode(DerInput in) throws IOException {
        Tag tag = new Tag();
        tag.decode(in);
        Asn1Contents contents = new Asn1Contents();
        contents.decode(in);

        // The tag and contents are fully read before the check, so a mismatch throws only after
        // the element's bytes are consumed.
        checkTag(tag);
        setContent(contents);
    }

    public static Asn1Object readElement(DerInput in) throws IOException {
        Tag tag = new Tag();
        tag.decode(in);
        Asn1Contents contents = new Asn1Contents();
        contents.decode(in);

        Asn1Object decoded;
        // Cases are whole identifier octets, so 48 (0x30) and 49 (0x31) are the constructed
        // SEQUENCE and SET. Every other value, including the constructed forms of the string
        // types, falls to the default.
        switch (tag.encoded) {
            case 1:
                decoded = new Asn1Boolean();
                break;
            case 2:
                decoded = new Asn1Integer();
                break;
            case 3:
                decoded = new Asn1BitString();
                break;
            case 4:
                decoded = new Asn1OctetString();
                break;
            case 5:
                decoded = new Asn1Null();
                break;
            case 6:
                decoded = new Asn1ObjectIdentifier();
                break;
            case 10:
                decoded = new Asn1Enumerated();
                break;
            case 12:
                decoded = new Asn1Utf8String();
                break;
            case 22:
                decoded = new Asn1Ia5String();
                break;
            case 23:
                decoded = new Asn1UtcTime();
                break;
            case 24:
                decoded = new Asn1GeneralizedTime();
                break;
            case 26:
                decoded = new Asn1VisibleString();
                break;
            case 27:
                decoded = new Asn1GeneralString();
                break;
            case 28:
                decoded = new Asn1UniversalString();
                break;
            case 30:
                decoded = new Asn1BmpString();
                break;
            case 48:
                decoded = new Asn1Sequence();
                break;
            case 49:
                decoded = new Asn1Set();
                break;
            default:
                // Unmatched primitive tags become Asn1Unknown and constructed ones Asn1Tagged;
                // both adopt the tag in checkTag.
                if (tag.primitive) {
                    decoded = new Asn1Unknown();
                } else {
                    decoded = new Asn1Tagged();
                }
                break;
        }

        decoded.checkTag(tag);
        decoded.setContent(contents);
        return decoded;
    }

    /**
     * Returns the whole element encoding, tag and length included, or null if encoding throws
     * IOException.
     */
    public default Asn1Contents getEncoded() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DerOutput os = new DerStreamOutput(bos);
        try {
            encode(os);
            return new Asn1Contents(bos.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    public default <T extends Asn1Object> T convertTo(Class<T> cl) throws IOException {
        // Returns this object itself, not a copy, when it already has the requested class.
        if (cl.isInstance(this)) {
            return (T) this;
        }
        if (this instanceof Asn1Decodable) {
            return ((Asn1Decodable) this).decodeAs(cl);
        }
        T result;
        try {
            // The target class needs a public no-argument constructor; reflection failures become
            // IOException.
            result = cl.getConstructor().newInstance();
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Between constructed types the element list is handed over. Sequence and Set store that
        // same list, so both objects then share it.
        if (this instanceof Asn1Constructed && result instanceof Asn1Constructed) {
            Asn1Constructed source = (Asn1Constructed) this;
            List<Asn1Object> elems = source.getElements();
            Asn1Constructed target = (Asn1Constructed) result;
            target.setElements(elems);
        } else {
            // Otherwise the target checks this object's tag and parses its content octets.
            result.checkTag(getTag());
            result.setContent(getContent());
        }
        return result;
    }
}
