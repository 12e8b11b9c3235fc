/*
 * Represents a header block with its certificate, algorithm identifier, signature and an optional
 * extra bit string carried under an explicit context tag. The constructor reads four mandatory
 * elements in fixed order, builds the header as a TimedBlock when given a raw sequence, and takes
 * a fifth element only if it is tagged; encoding writes the same order back.
 */
package com.selrotra.tool.asn1.payload;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public final class TaggedBlock extends ASN1Object {
    public TimedBlock       header;
    public ASN1OctetString  cert;
    private ASN1ObjectIdentifier algorithmId;
    public ASN1BitString    signature;
    private ASN1BitString   extra;

    public TaggedBlock() {
    }

    public TaggedBlock(ASN1Sequence s) {
        Enumeration en = s.getObjects();

        Object o = en.nextElement();
        if (o instanceof TimedBlock) {
            this.header = (TimedBlock) o;
        } else if (o != null) {
            this.header = new TimedBlock(ASN1Sequence.getInstance(o));
        } else {
            this.header = null;
        }
        this.cert = ASN1OctetString.getInstance(en.nextElement());
        this.algorithmId = ASN1ObjectIdentifier.getInstance(en.nextElement());
        this.signature = DERBitString.getInstance(en.nextElement());

        if (en.hasMoreElements()) {
            o = en.nextElement();

            // A fifth element that is not tagged is skipped and leaves extra null; its tag number
            // is not inspected, while encoding always writes tag 0, explicit.
            if (o instanceof ASN1TaggedObject) {
                ASN1TaggedObject taggedObj = (ASN1TaggedObject) o;

                this.extra = DERBitString.getInstance(taggedObj.getObject());
            }
        }
    }

    @Override
    public final ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(header);
        v.add(cert);
        v.add(algorithmId);
        v.add(signature);
        // Left out when extra is null, so a four-element input encodes back to four elements.
        if (extra != null) {
            v.add(new DERTaggedObject(true, 0, extra));
        }
        return new DERSequence(v);
    }
}
