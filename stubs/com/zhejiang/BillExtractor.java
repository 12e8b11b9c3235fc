/*
 * Stand-in for BillExtractor of the Zhejiang fiscal bill SDK, outside code that no registry
 * serves. It checks a bill's last PDF signature with BouncyCastle and reads its embedded XML with PDFBox.
 */
package com.zhejiang;

import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BillExtractor {
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    /**
     * [0] the last signature verifies over its byte ranges; [1] its ByteRange covers the whole file.
     */
    public static boolean[] verify(byte[] pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            List<PDSignature> signatures = doc.getSignatureDictionaries();
            PDSignature signature = signatures.get(signatures.size() - 1);
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)), signature.getContents(pdf));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
            boolean valid;
            try {
                valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(cert));
            } catch (CMSSignerDigestMismatchException e) {
                valid = false;
            }
            int[] range = signature.getByteRange();
            return new boolean[] {valid, range[0] == 0 && range[2] + range[3] == pdf.length};
        }
    }

    /**
     * The bytes of the embedded file whose name ends in .xml.
     */
    public static byte[] pdfToXml(byte[] pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
            Map<String, PDComplexFileSpecification> files = names == null || names.getEmbeddedFiles() == null
                    ? null : names.getEmbeddedFiles().getNames();
            if (files != null) {
                for (Map.Entry<String, PDComplexFileSpecification> file : files.entrySet()) {
                    if (file.getKey().toLowerCase().endsWith(".xml")) {
                        return file.getValue().getEmbeddedFile().toByteArray();
                    }
                }
            }
            throw new IllegalArgumentException("PDF中未找到xml文件");
        }
    }
}
