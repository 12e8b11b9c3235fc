/*
 * Models a timestamped block of version, entry list, generalized time, data hash and label,
 * followed by an optional extensions sequence under an explicit context tag. TaggedBlock uses it
 * as its header, either parsing it from a raw sequence or taking an instance directly. Fields are
 * read and written in the same fixed order.
 */
package com.selrotra.tool.asn1.payload;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;

public final class TimedBlock extends ASN1Object {
    private ASN1Integer           version;
    private ASN1Sequence          entries;
    private ASN1GeneralizedTime   timestamp;
    public  ASN1BitString         dataHash;
    private DERIA5String          label;
    private ASN1Sequence          extensions;

    public TimedBlock() {
    }

    public TimedBlock(ASN1Sequence s) {
        Enumeration en = s.getObjects();

        this.version = ASN1Integer.getInstance(en.nextElement());
        this.entries = ASN1Sequence.getInstance(en.nextElement());
        this.timestamp = ASN1GeneralizedTime.getInstance(en.nextElement());
        // The hash must already be a bit string here; unlike PayloadBlock there is no octet string
        // conversion, so an octet string makes getInstance throw IllegalArgumentException.
        this.dataHash = DERBitString.getInstance(en.nextElement());
        this.label = DERIA5String.getInstance(en.nextElement());

        if (en.hasMoreElements()) {
            Object o = en.nextElement();

            if (o instanceof ASN1TaggedObject) {
                ASN1TaggedObject taggedObject = (ASN1TaggedObject) o;

                this.extensions = ASN1Sequence.getInstance(taggedObject.getObject());
            }
        }
    }

    @Override
    public final ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(entries);
        v.add(timestamp);
        v.add(dataHash);
        v.add(label);
        if (extensions != null) {
            v.add(new DERTaggedObject(true, 0, extensions));
        }
        // A definite-length sequence is built here, where the other blocks build DER sequences.
        return new DLSequence(v);
    }
}
