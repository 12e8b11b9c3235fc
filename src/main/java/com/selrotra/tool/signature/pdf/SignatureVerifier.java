/*
 * Static helpers for checking signed documents. For a zip package, readEntryText loads an entry as
 * UTF-8 text and verifyReferenceHashes recomputes each referenced file's digest against the Base64
 * CheckValue in the signature XML. For PDFs, loadPdfSignature extracts the first signature's
 * contents and signed byte range into a PdfSignatureInput. verifySignature then checks that input
 * through a CMS parse and CryptoHelper.verify for each signer. parseContentInfo, parseCertificates
 * and encodeAsn1 convert between raw bytes, the ContentInfo and SignedData model, and X509
 * certificates.
 */
package com.selrotra.tool.signature.pdf;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.IoUtil;
import com.selrotra.tool.crypto.CryptoHelper;
import com.selrotra.tool.crypto.PdfSignatureInput;
import com.selrotra.tool.signature.asn1.ContentInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.bouncycastle.util.Store;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class SignatureVerifier {
    public String signatureXml;
    public byte[] signatureData;

    /**
     * 校验签名书文件的hash值
     */
    @SneakyThrows
    public static void verifyReferenceHashes(final ZipFile zipFile, final String signatureXml) {
        // External entities and external DTD loading are switched off, so parsing reads only the
        // given string.
        final SAXReader reader = new SAXReader();
        // 禁止解析外部实体
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final Document document = reader.read(new StringReader(signatureXml));
        final Element rootElement = document.getRootElement();
        // Expects root, then SignedInfo, then References, then Reference elements; dom4j returns
        // null for a missing element, so a missing element causes a NullPointerException here.
        final Element referencesElement = rootElement.element("SignedInfo").element("References");
        final List<Element> refElementList = referencesElement.elements("Reference");
        for (Element reference : refElementList) {
            // The first character of FileRef is always dropped, so "/Doc_0/Document.xml" becomes
            // "Doc_0/Document.xml"; unlike readEntryText, a path without a leading slash also
            // loses its first character.
            final ZipEntry refEntry = zipFile.getEntry(reference.attribute("FileRef").getValue().substring(1));
            final InputStream refInputStream = zipFile.getInputStream(refEntry);
            final byte[] data = IoUtil.readBytes(refInputStream);
            final String checkValue = reference.element("CheckValue").getText();
            // 计算摘要并进行比较
            if (!Objects.equals(checkValue, Base64.encode(CryptoHelper.computeDigest(data)))) {
                throw new RuntimeException("incorrect hash value");
            }
        }
    }

    @SneakyThrows
    public static String readEntryText(final ZipFile zipFile, final String path) {
        // A leading slash is removed only when present, because zip entry names carry no root
        // slash.
        String entryPath = path;
        if (entryPath.startsWith("/")) {
            entryPath = entryPath.substring(1);
        }
        final ZipEntry xmlEntry = zipFile.getEntry(entryPath);
        return readStream(zipFile.getInputStream(xmlEntry), StandardCharsets.UTF_8);
    }

    @SneakyThrows
    private static String readStream(final InputStream inputStream, final Charset charset) {
        // A null stream yields an empty string instead of an exception.
        if (inputStream == null) {
            return "";
        } else {
            // Reads in 4096-character chunks and appends only readLength characters, so a short
            // final read adds no leftover buffer contents.
            StringBuilder stringBuilder = new StringBuilder(4096);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset);
            final char[] buffer = new char[4096];
            int readLength;
            while ((readLength = inputStreamReader.read(buffer)) != -1) {
                stringBuilder.append(buffer, 0, readLength);
            }
            inputStreamReader.close();
            return stringBuilder.toString();
        }
    }


    /**
     * Reads exactly one ASN.1 object from the bytes. Any parse failure is rethrown as a
     * RuntimeException with the cause attached, and errors while closing the streams are ignored.
     */
    public static ContentInfo parseContentInfo(byte[] pdfSignature){
        ContentInfo contentInfo = null;
        ByteArrayInputStream inStream = null;
        ASN1InputStream asn1InputStream = null;
        try{
            inStream = new ByteArrayInputStream(pdfSignature);
            asn1InputStream = new ASN1InputStream(inStream);
            contentInfo = ContentInfo.fromObject(asn1InputStream.readObject());
        } catch(Exception e){
            throw new RuntimeException("签名结果解析失败", e);
        } finally{
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (asn1InputStream != null) {
                    asn1InputStream.close();
                }
            } catch (IOException e) {}
        }
        return contentInfo;
    }

    public static X509Certificate[] parseCertificates(ASN1Set certificatesASN1) {
        if (certificatesASN1 != null) {
            // The set must be a DLSet or the cast throws ClassCastException. A null set throws a
            // RuntimeException instead of returning an empty array.
            DLSet derSet = (DLSet) certificatesASN1;
            X509Certificate[] certificates = new X509Certificate[derSet.size()];
            for (int i = 0; i < derSet.size(); i++) {
                final Certificate certificate = Certificate.getInstance(derSet.getObjectAt(i));
                try {
                    // Each entry is re-encoded and parsed by the Bouncy Castle certificate
                    // factory; if that fails, the stack trace is printed and the slot stays null,
                    // so the array length always equals the set size.
                    certificates[i] = (X509Certificate) new CertificateFactory()
                            .engineGenerateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
                } catch (IOException | CertificateException e) {
                    e.printStackTrace();
                }
            }
            return certificates;
        } else {
            throw new RuntimeException("未获取到证书信息");
        }
    }

    @SneakyThrows
    public static byte[] encodeAsn1(ASN1Encodable source) {
        // Serialises into memory, and the byte array is taken before the stream is closed in the
        // finally block, where close errors are ignored.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ASN1OutputStream derOutputStream = new ASN1OutputStream(buffer);
        try {
            derOutputStream.writeObject(source);
            return buffer.toByteArray();
        } finally {
            try {
                derOutputStream.close();
            } catch (IOException ignored) {}
        }
    }

    public static PdfSignatureInput loadPdfSignature(final byte[] pdfBytes){
        // Only the first signature dictionary is used; a PDF without one throws
        // IndexOutOfBoundsException, which the catch wraps in a RuntimeException.
        // try-with-resources closes the document on every path.
        try (PDDocument document = PDDocument.load(pdfBytes);) {
            PDSignature signature = document.getSignatureDictionaries().get(0);
            byte[] signatureBytes = signature.getContents(pdfBytes);
            byte[] signedBytes = signature.getSignedContent(new ByteArrayInputStream(pdfBytes));
            PdfSignatureInput pdfSignatureInput = new PdfSignatureInput();
            pdfSignatureInput.signedContent = signedBytes;
            pdfSignatureInput.signature = signatureBytes;
            pdfSignatureInput.pdfBytes = pdfBytes;
            return pdfSignatureInput;
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * 验证签名
     */
    public static boolean verifySignature(final PdfSignatureInput pdfSignatureInput) {
        byte[] signatureBytes = pdfSignatureInput.signature;
        byte[] signedContent = pdfSignatureInput.signedContent;
        try {
            // The signature is parsed as detached CMS, with signedContent as the externally
            // supplied signed data.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signedContent), signatureBytes);
            Store store = cms.getCertificates();
            SignerInformationStore signerInformationStore = cms.getSignerInfos();
            Collection<SignerInformation> signers = signerInformationStore.getSigners();
            // A CMS structure with no signers counts as not verified.
            if (signers.isEmpty()) {
                return false;
            }
            for (SignerInformation signer : signers) {
                Collection<X509CertificateHolder> certCollection = store.getMatches(signer.getSID());
                Iterator<X509CertificateHolder> certIt = certCollection.iterator();
                // Only the first certificate matching the signer ID is used; no match makes next
                // throw NoSuchElementException, which is wrapped as "verify fail".
                X509CertificateHolder cert = certIt.next();
                final byte[] signature = signer.getSignature();
                final byte[] encoded = cert.getEncoded();
                // Every signer must pass, and the first one that fails returns false at once.
                if (!CryptoHelper.verify(signature, encoded, signedContent)) {
                    return false;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("verify fail", e);
        }
        return true;
    }
}
