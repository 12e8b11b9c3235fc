/*
 * Holds the seven fields of a signed payload, read by position from a sequence and encoded back as
 * a DER sequence in the same order; Envelope builds one from its first element. The two hash
 * fields accept either octet string or bit string input but are always stored and written as bit
 * strings.
 */
package com.selrotra.tool.asn1.envelope;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

public final class PayloadBlock extends ASN1Object {
    private ASN1Integer version;
    private ASN1Sequence algorithms;

    private ASN1BitString        digest;
    public  ASN1BitString        dataHash;

    private DERIA5String         url;
    public  ASN1OctetString      cert;
    private ASN1ObjectIdentifier oid;

    public PayloadBlock() {
    }

    public PayloadBlock(ASN1Sequence s) {
        Enumeration en = s.getObjects();

        this.version = ASN1Integer.getInstance(en.nextElement());
        this.algorithms = ASN1Sequence.getInstance(en.nextElement());
        Object o = en.nextElement();
        // A DER octet string becomes a bit string over the same bytes with no padding bits, so 32
        // octets give a 256-bit string; any other type goes through getInstance, which throws
        // IllegalArgumentException unless it is a bit string.
        if (o instanceof DEROctetString) {
            this.digest = new DERBitString(((DEROctetString) o).getOctets());
        } else {
            this.digest = DERBitString.getInstance(o);
        }
        o = en.nextElement();
        if (o instanceof DEROctetString) {
            this.dataHash = new DERBitString(((DEROctetString) o).getOctets());
        } else {
            this.dataHash = DERBitString.getInstance(o);
        }
        // Elements past the seventh are ignored; fewer than seven make nextElement throw
        // NoSuchElementException.
        this.url = DERIA5String.getInstance(en.nextElement());
        this.cert = ASN1OctetString.getInstance(en.nextElement());
        this.oid = ASN1ObjectIdentifier.getInstance(en.nextElement());
    }

    @Override
    public final ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(algorithms);
        v.add(digest);
        v.add(dataHash);
        v.add(url);
        v.add(cert);
        v.add(oid);
        return new DERSequence(v);
    }
}
