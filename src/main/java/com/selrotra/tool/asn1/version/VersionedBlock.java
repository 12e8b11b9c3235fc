/*
 * Chooses how to decode a sequence from its declared revision: v1 with exactly two elements
 * becomes an Envelope, v4 with at least four becomes a TaggedBlock, and any other size gives null.
 */
package com.selrotra.tool.asn1.version;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;

import com.selrotra.tool.asn1.envelope.Envelope;
import com.selrotra.tool.asn1.payload.TaggedBlock;

public final class VersionedBlock {
    private final ASN1Sequence sequence;
    public final  Revision     version;

    public VersionedBlock(Revision version, ASN1Sequence sequence) {
        this.version = version;
        this.sequence = sequence;
    }

    /**
     * Builds a new object on each call; a null revision makes the switch throw
     * NullPointerException.
     */
    public final ASN1Object parse() {
        ASN1Object asn1Object = null;
        // 根据版本号，简单校验解析
        switch (version) {
            case v1:
                if (sequence.size() == 2) {
                    asn1Object = new Envelope(sequence);
                }
                break;
            case v4:
                if (sequence.size() >= 4) {
                    asn1Object = new TaggedBlock(sequence);
                }
                break;
            default:
                throw new RuntimeException("unknown version");
        }

        return asn1Object;
    }
}
