/*
 * Walks a signed-data sequence in order through one shared enumeration. It skips the version,
 * optionally consumes a tagged field before the digest algorithm sequence and reads the next
 * sequence as the signature algorithm. It then parses a TimestampInfo and decides whether a tagged
 * certificate field comes before the encapsulated content. parseTaggedObject fills certificates or
 * crls by tag number and is reused for every trailing field, so the order of nextElement calls
 * defines which element lands in which field.
 */
package com.selrotra.tool.signature.asn1;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public final class SignedData implements ASN1Encodable, PKCSObjectIdentifiers{

    /**
     * 封装了被签名内容的片段
     **/
    public ASN1Sequence encapContent;

    /**
     * 可选项，封装了用于签名的证书
     **/
    public ASN1Set certificates;

    /**
     * 可选项，封装了crl
     **/
    public ASN1Sequence crls;

    public TimestampInfo timestamp;

    public SignedData(final ASN1Sequence seq) {
        final Enumeration<?> iter = seq.getObjects();
        ASN1Sequence s;

        boolean noCert = true;
        //skip version
        iter.nextElement();
        Object  obj = iter.nextElement();

        // If the element after the version is tagged with 0, 1 or 2, parseTaggedObject consumes it
        // and the digest algorithm sequence is the next element; otherwise that element is itself
        // the sequence.
        if (parseTaggedObject(obj)) {
            s = (ASN1Sequence) iter.nextElement();
        } else {
            s = (ASN1Sequence)obj;
        }

        // DigestAlgorithms (1)
        AlgorithmIdentifier digestAlgorithms = new AlgorithmIdentifier((ASN1ObjectIdentifier) s.getObjectAt(0));
        // Both algorithm identifiers are built from the first element of their sequence only and
        // are held in locals, so they are not stored on the object.
        final AlgorithmIdentifier signatureAlgorithms = new AlgorithmIdentifier(
                (ASN1ObjectIdentifier) ((ASN1Sequence) iter.nextElement()).getObjectAt(0));
        this.timestamp = TimestampInfo.fromObject(iter.nextElement());

        obj = iter.nextElement();
        // The hasMoreElements check runs first and short-circuits, so a tagged element that is
        // last in the sequence is never parsed as certificates and instead reaches the
        // ASN1Sequence cast below.
        if (iter.hasMoreElements()&&parseTaggedObject(obj)) {  // certificates (3)
            noCert = false;
        }
        if (noCert) {
            encapContent = (ASN1Sequence)obj;
        } else {
            encapContent = (ASN1Sequence)iter.nextElement();
        }

        // parse any remaining tagged fields
        while (iter.hasMoreElements()) {
            // Untagged trailing elements are skipped because parseTaggedObject returns false,
            // while tags other than 0 to 2 throw IllegalArgumentException.
            parseTaggedObject(iter.nextElement());
        }
    }

    /**
     * Returns false for an untagged object and true for a recognised tag. Tag 0 is read as an
     * implicit set, tag 1 as the wrapped sequence, and tag 2 is parsed as an implicit octet string
     * and discarded.
     */
    private boolean parseTaggedObject(final Object obj) {
        if (obj instanceof ASN1TaggedObject) {
            final ASN1TaggedObject tagged = (ASN1TaggedObject)obj;
            switch (tagged.getTagNo()) {
                case 0: // CertificateSet OPTIONAL (3) => 4
                    certificates = ASN1Set.getInstance(tagged, false);
                    return true;
                case 1: // RevocationInfoChoices OPTIONAL (4) => 5
                    crls = ASN1Sequence.getInstance(tagged.getObject());
                    return true;
                case 2:
                    ASN1OctetString.getInstance(tagged, false);
                    return true;
                default:
                    throw new IllegalArgumentException("unknown tag value " + tagged.getTagNo());
            }
        }
        return false;
    }

    @Override
    public final ASN1Primitive toASN1Primitive() {
        return null;
    }
}
