/*
 * Parses a DER ContentInfo sequence by skipping its leading object identifier and unwrapping the
 * explicitly tagged second element. That inner element is handed to SignedData, and the result is
 * exposed through the public signedData field.
 */
package com.selrotra.tool.signature.asn1;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class ContentInfo implements ASN1Encodable, PKCSObjectIdentifiers{
    public SignedData signedData;

    private ContentInfo(final ASN1Sequence seq) {
        final Enumeration<?> iter = seq.getObjects();
        //exclude objectid
        iter.nextElement();
        // The second element must be an ASN1TaggedObject or the cast throws ClassCastException,
        // and a sequence with fewer than two elements makes nextElement throw
        // NoSuchElementException.
        final Object obj =((ASN1TaggedObject) iter.nextElement()).getObject();
        if (obj instanceof ASN1Object) {
            signedData = new SignedData((ASN1Sequence)obj);
        } else {
            throw new IllegalArgumentException("unknown object in factory: " + obj);
        }
    }

    /**
     * Any ASN1Object passes the check but is then cast to ASN1Sequence, so other ASN.1 types fail
     * with ClassCastException rather than the IllegalArgumentException below.
     */
    public static ContentInfo fromObject(final Object obj) {
        if (obj instanceof ASN1Object) {
            return new ContentInfo((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj);
    }

    @Override
    public final ASN1Primitive toASN1Primitive() {
        return null;
    }
}
