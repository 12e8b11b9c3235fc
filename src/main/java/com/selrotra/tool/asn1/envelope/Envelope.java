/*
 * Wraps a payload block and its signature bit string as one ASN.1 structure, reading both from a
 * parsed sequence and writing them back as a DER sequence in the same order.
 */
package com.selrotra.tool.asn1.envelope;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;

/**
 * A two-element sequence: the payload block, then the signature bit string.
 */
public final class Envelope extends ASN1Object {
    public PayloadBlock     block;
    public ASN1BitString    signature;

    public Envelope() {
    }

    public Envelope(ASN1Sequence s) {
        Enumeration en = s.getObjects();

        // The first element may already be a PayloadBlock or a raw sequence that is parsed into
        // one; elements past the second are ignored, and fewer than two make nextElement throw
        // NoSuchElementException.
        Object o = en.nextElement();
        if (o instanceof PayloadBlock) {
            this.block = (PayloadBlock) o;
        } else if (o != null) {
            this.block = new PayloadBlock(ASN1Sequence.getInstance(o));
        } else {
            this.block = null;
        }
        this.signature = DERBitString.getInstance(en.nextElement());
    }

    @Override
    public final ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(block);
        v.add(signature);
        return new DERSequence(v);
    }
}
