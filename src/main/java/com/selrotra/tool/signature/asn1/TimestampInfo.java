/*
 * Holds a sequence made of a version integer, an optional tagged digest and an optional UTC
 * signing time. toSequence rebuilds the same shape from the stored fields. fromObject returns an
 * existing instance unchanged or parses a raw sequence, and SignedData calls it on the element
 * after its signature algorithm sequence.
 */
package com.selrotra.tool.signature.asn1;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLTaggedObject;

public final class TimestampInfo extends DERSequence {

    /**
     * 封装了签名的版本号
     */
    private ASN1Integer version;

    /**
     * 可选项，封装了消息摘要
     **/
    private ASN1OctetString digest;

    /**
     * 封装了签名的时间，可选项
     **/
    private ASN1UTCTime signingTime;

    private TimestampInfo(final ASN1Sequence seq) {
        final Enumeration<?> e = seq.getObjects();
        // The first element must be an ASN1Integer or the cast throws ClassCastException.
        this.version = (ASN1Integer) e.nextElement();
        if (e.hasMoreElements()) {
            final Object obj = e.nextElement();
            // Only the cast failure falls back to the signing time; a tagged element whose content
            // is not an octet string throws IllegalArgumentException from getInstance, which is
            // not caught.
            try {
                digest = ASN1OctetString.getInstance(
                        ((ASN1TaggedObject) obj).getObject());
            } catch (final ClassCastException ce) {// not a tagged object, read it as the signing time
                signingTime = ASN1UTCTime.getInstance(obj);
            }
        }
        // A third element is always read as the signing time and replaces any time taken from the
        // second element.
        if (e.hasMoreElements()) {
            signingTime = ASN1UTCTime.getInstance(e.nextElement());
        }
    }

    public static TimestampInfo fromObject(final Object obj) {
        if (obj instanceof TimestampInfo) {
            return (TimestampInfo) obj;
        } else if (obj instanceof ASN1Sequence) {
            return new TimestampInfo((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("unknown object in factory: " + obj);
    }

    public final ASN1Sequence toSequence() {
        final ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(this.version);
        if (this.digest != null) {
            // The digest is written back with explicit tag 0, so a parsed sequence such as {1,
            // [0]{digest}, time} is rebuilt in the same order with the same tag.
            vector.add(new DLTaggedObject(true, 0, digest));
        }
        if (this.signingTime != null) {
            vector.add(signingTime);
        }
        return new DERSequence(vector);
    }

    @Override
    public final ASN1Primitive toASN1Object() {
        return this.toSequence();
    }

}
