/*
 * Stand-in for ISignatureService of the com.ygsoft signature-checking SDK, outside code that no
 * registry serves.
 */
package com.ygsoft.abc.mapp.ygca.gwcw.service;

public interface ISignatureService {

    boolean verifyZip(byte[] zip);
}
