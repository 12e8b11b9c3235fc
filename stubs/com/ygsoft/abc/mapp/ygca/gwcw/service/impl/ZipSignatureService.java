/*
 * Stand-in for the signature service of the com.ygsoft signature-checking SDK, outside code that
 * no registry serves. Each entry X.p7s of the zip is a detached CMS signature of entry X, checked
 * with BouncyCastle against the certificate it carries.
 */
package com.ygsoft.abc.mapp.ygca.gwcw.service.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import cn.hutool.core.io.IoUtil;
import com.ygsoft.abc.mapp.ygca.gwcw.service.ISignatureService;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ZipSignatureService implements ISignatureService {
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    @Override
    public boolean verifyZip(byte[] zip) {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), IoUtil.readBytes(in, false));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int signatures = 0;
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            String name = entry.getKey();
            if (name.endsWith(".p7s")) {
                byte[] content = entries.get(name.substring(0, name.length() - 4));
                if (content == null || !verifyDetached(entry.getValue(), content)) {
                    return false;
                }
                signatures++;
            }
        }
        return signatures > 0;
    }

    private static boolean verifyDetached(byte[] p7s, byte[] content) {
        try {
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), p7s);
            for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
                X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(cert))) {
                    return false;
                }
            }
            return cms.getSignerInfos().size() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
