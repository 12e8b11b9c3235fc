/*
 * JUnit 4 tests for the signature checks of BossVoucherFileUtil and SignatureVerifier over zip,
 * PDF and OFD inputs. One SM2 signer, made before all tests, signs each fixture through TestFiles.
 * Each test first expects a freshly signed file to verify. It then changes one byte or one entry,
 * or appends data, and expects the check to fail or throw. The fixtures cover detached CMS with
 * and without signed attributes, a hand-built SignedData structure, and three OFD seal layouts
 * assembled here from raw ASN.1.
 */
package com.selrotra.tool;

import static com.selrotra.tool.TestFiles.*;
import static org.junit.Assert.*;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.hutool.crypto.SmUtil;
import com.selrotra.tool.crypto.PdfSignatureInput;
import com.selrotra.tool.signature.pdf.SignatureVerifier;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignatureVerifyTest {
    private static final ASN1ObjectIdentifier SM3_WITH_SM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
    /**
     * Created once in makeKey and shared by every test. The test needing another subject makes its
     * own Signer.
     */
    private static Signer signer;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void makeKey() throws Exception {
        signer = new Signer("CN=测试签章");
    }

    private String file(byte[] data) throws Exception {
        return write(tmp.newFolder(), "file", data).getPath();
    }

    private static byte[] sm3(byte[] data) {
        return SmUtil.sm3().digest(data);
    }

    @Test
    public void zipVerifyChecksDetachedSignatures() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("voucher.xml", utf8("<voucher/>"));
        // The signature entry is named after the file it covers plus .p7s and is detached, so only
        // the xml entry's bytes are signed. Replacing that entry while keeping the same signature
        // must fail.
        entries.put("voucher.xml.p7s", signer.cms(utf8("<voucher/>"), false));
        assertTrue(BossVoucherFileUtil.zipVerify(file(zip(entries))));
        entries.put("voucher.xml", utf8("<changed/>"));
        assertFalse(BossVoucherFileUtil.zipVerify(file(zip(entries))));
    }

    @Test
    public void pdfVerifyChecksCmsOverSignedRanges() throws Exception {
        // direct is true, so the CMS has no signed attributes and its signature is over the signed
        // byte ranges themselves.
        byte[] pdf = signedPdf(content -> signer.cms(content, true));
        assertTrue(BossVoucherFileUtil.pdfVerify(file(pdf)));
        pdf[10] ^= 1; // in the header comment, inside the signed range
        assertFalse(BossVoucherFileUtil.pdfVerify(file(pdf)));
        PdfSignatureInput noSigner = new PdfSignatureInput();
        noSigner.signedContent = utf8("content");
        // A SignedData with no signer at all is expected to give false rather than an exception.
        noSigner.signature = new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(noSigner.signedContent), false).getEncoded();
        assertFalse(SignatureVerifier.verifySignature(noSigner));
    }

    @Test
    public void pdfVerifyChecksGmSignedData() throws Exception {
        byte[] pdf = signedPdf(content -> {
            ASN1Encodable signerInfo = new DERSequence(new ASN1Encodable[] {new ASN1Integer(1),
                    new DERTaggedObject(true, 0, new DEROctetString(new byte[] {1})), new DERUTCTime(new Date())});
            DERTaggedObject crls = new DERTaggedObject(true, 1, new DERSequence(new ASN1Integer(7)));
            // The signer signs 64 bytes: the 32-byte SM3 of the content, followed by the 32-byte
            // SM3 of the encoded signerInfo and crls joined together.
            byte[] signed = Arrays.concatenate(sm3(content), sm3(Arrays.concatenate(signerInfo.toASN1Primitive().getEncoded(), crls.getEncoded())));
            // The DER signature is parsed back into an ASN.1 object so that it nests inside the
            // sequence. The certificate set uses implicit tag 0.
            ASN1Encodable[] signedData = {new ASN1Integer(1), new DERSequence(new ASN1ObjectIdentifier("1.2.156.10197.1.401")),
                    new DERSequence(SM3_WITH_SM2), signerInfo, new DERTaggedObject(false, 0, new DERSet(signer.cert.toASN1Structure())),
                    ASN1Primitive.fromByteArray(signer.sign(signed)), crls};
            // The outer structure is a type OID followed by the SignedData under explicit tag 0.
            return new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"),
                    new DERTaggedObject(true, 0, new DERSequence(signedData))}).getEncoded();
        });
        assertTrue(BossVoucherFileUtil.pdfVerify(file(pdf)));
        pdf[10] ^= 1;
        assertFalse(BossVoucherFileUtil.pdfVerify(file(pdf)));
    }

    @Test
    public void pdfVerifyChecksFiscalBillCoversWholeFile() throws Exception {
        // A second signer with its own subject. The test expects this signature to be rejected
        // once bytes are appended after the signed revision, even though the signed ranges are
        // untouched.
        Signer centre = new Signer("O=12330000470034352M,CN=浙江省财政票据管理中心");
        byte[] pdf = signedPdf(content -> centre.cms(content, false));
        assertTrue(BossVoucherFileUtil.pdfVerify(file(pdf)));
        assertFalse(BossVoucherFileUtil.pdfVerify(file(Arrays.concatenate(pdf, utf8("\n% appended\n")))));
    }

    private static byte[] v4Seal(byte[] signatureXml, boolean plain) throws Exception {
        // The header carries version 4 and the SM3 of Signature.xml as a bit string. The signer
        // signs the encoded header.
        DERSequence header = new DERSequence(new ASN1Encodable[] {new ASN1Integer(4), new DERSequence(),
                new DERGeneralizedTime(new Date()), new DERBitString(sm3(signatureXml)), new DERIA5String("seal")});
        byte[] signature = signer.sign(header.getEncoded());
        // plain converts the DER signature to raw r and s through SmUtil, so both signature
        // encodings are exercised.
        return new DERSequence(new ASN1Encodable[] {header, new DEROctetString(signer.cert.getEncoded()), SM3_WITH_SM2,
                new DERBitString(plain ? SmUtil.rsAsn1ToPlain(signature) : signature)}).getEncoded();
    }

    private static byte[] v1Seal(byte[] signatureXml) throws Exception {
        // Version 1 layout: hash, certificate and algorithm sit in one block, and the signature
        // over that block follows it.
        DERSequence block = new DERSequence(new ASN1Encodable[] {new ASN1Integer(1), new DERSequence(), new DERBitString(new byte[] {1}),
                new DERBitString(sm3(signatureXml)), new DERIA5String("seal"), new DEROctetString(signer.cert.getEncoded()), SM3_WITH_SM2});
        return new DERSequence(new ASN1Encodable[] {block, new DERBitString(signer.sign(block.getEncoded()))}).getEncoded();
    }

    @Test
    public void ofdVerifyChecksCmsAndSeals() throws Exception {
        // Four SignedValue.dat forms: detached CMS over Signature.xml, a version 4 seal with a DER
        // signature, a version 4 seal with a plain signature, and a version 1 seal.
        Contents[] signatures = {xml -> signer.cms(xml, false), xml -> v4Seal(xml, false), xml -> v4Seal(xml, true), SignatureVerifyTest::v1Seal};
        for (Contents signature : signatures) {
            String path = file(zip(signOfd(ofd(null), signature)));
            assertTrue(BossVoucherFileUtil.ofdVerify(path));
            // Expects ofdVerify to have closed the file it opened. isOpen checks this by reading
            // /proc/self/fd.
            assertFalse(isOpen(path));
        }
    }

    @Test
    public void ofdVerifyRejectsChangedAndUnsignedFiles() throws Exception {
        Map<String, byte[]> entries = signOfd(ofd(null), xml -> v4Seal(xml, false));
        // Document.xml is replaced after its hash went into Signature.xml, so the stored
        // CheckValue no longer matches.
        entries.put("Doc_0/Document.xml", utf8("<changed/>"));
        String changed = file(zip(entries));
        assertTrue(assertThrows(RuntimeException.class, () -> BossVoucherFileUtil.ofdVerify(changed)).getMessage().contains("incorrect hash value"));
        String unsigned = file(zip(ofd(null)));
        // An OFD with no Signatures entry is expected to throw rather than return false.
        assertTrue(assertThrows(RuntimeException.class, () -> BossVoucherFileUtil.ofdVerify(unsigned)).getMessage().contains("文档不包含数字签名"));
    }
}
