/*
 * Declares an empty final class with no fields or methods.
 */
package com.selrotra.tool.signature.pdf;

public final class SignatureVersionSwitchMap {
}
