/*
 * Selects the decoding path in VersionedBlock: v1 for Envelope, v4 for TaggedBlock.
 */
package com.selrotra.tool.asn1.version;

public enum Revision {
    v1, v4
}
