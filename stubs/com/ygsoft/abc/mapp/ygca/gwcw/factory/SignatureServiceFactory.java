/*
 * Stand-in for SignatureServiceFactory of the com.ygsoft signature-checking SDK, outside code that
 * no registry serves.
 */
package com.ygsoft.abc.mapp.ygca.gwcw.factory;

import com.ygsoft.abc.mapp.ygca.gwcw.service.ISignatureService;
import com.ygsoft.abc.mapp.ygca.gwcw.service.impl.ZipSignatureService;

public class SignatureServiceFactory {

    public static ISignatureService getInstance() {
        return new ZipSignatureService();
    }
}
