/*
 * Builds every input the tests feed to the extractors and verifiers, all in memory. It produces
 * zip archives from ordered name-to-bytes maps, minimal OFD packages with an optional XBRL
 * attachment and signature, and PDFs with an optional embedded file or a signature. Signer owns an
 * SM2 key pair and its self-signed certificate, and produces raw and CMS signatures. Contents lets
 * a test pass any of these, or a hand-built structure, as a lambda. The ofd method builds an OFD
 * map, signOfd modifies it in place, and zip turns it into archive bytes. PDFs are built by pdf
 * and then finished by save or signedPdf.
 */
package com.selrotra.tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.IoUtil;
import cn.hutool.crypto.SmUtil;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Makes the keys, certificates, PDFs, OFDs and zips that the tests check.
 */
final class TestFiles {
    /**
     * One provider instance is passed to each getInstance and builder call instead of being
     * registered process-wide.
     */
    static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /** An SM2 key with a self-signed SM3withSM2 certificate. */
    static final class Signer {
        final KeyPair keys;
        final X509CertificateHolder cert;

        /**
         * Issuer and subject are the same name, so the certificate is self-signed, with serial 1
         * and an SM3withSM2 signature from its own private key.
         */
        Signer(String subject) throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            // sm2p256v1 is the SM2 curve, giving the EC key type that SM3withSM2 signing needs.
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            keys = generator.generateKeyPair();
            X500Name name = new X500Name(subject);
            cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L), name, keys.getPublic())
                    .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(keys.getPrivate()));
        }

        /** The DER SM3withSM2 signature of data. */
        byte[] sign(byte[] data) throws Exception {
            Signature signature = Signature.getInstance("SM3withSM2", BC);
            signature.initSign(keys.getPrivate());
            signature.update(data);
            return signature.sign();
        }

        /** A detached CMS SignedData; direct: no signed attributes. */
        byte[] cms(byte[] content, boolean direct) throws Exception {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // With direct true, signed attributes are omitted and the signature covers the content
            // directly. Otherwise the signature covers the signed attributes, which carry the
            // content digest.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                    .setDirectSignature(direct)
                    .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(keys.getPrivate()), cert));
            generator.addCertificate(cert);
            // Adding the certificate lets the verifier find it inside the signed data. false in
            // generate leaves the content out, making the signature detached.
            return generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
        }
    }

    /** Makes a signature value from the signed bytes. */
    interface Contents {
        byte[] make(byte[] signed) throws Exception;
    }

    /**
     * Entries are written in the map's iteration order, so callers use LinkedHashMap when order
     * matters. Each putNextEntry closes the previous entry.
     */
    static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        // Read only after the try block, because closing the stream is what writes the archive's
        // central directory.
        return out.toByteArray();
    }

    static File write(File dir, String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Whether this process holds the file open (Linux). */
    static boolean isOpen(String path) throws IOException {
        // Canonical paths resolve the /proc/self/fd links to their target files, so a match means
        // this process still holds a descriptor on the file.
        String file = new File(path).getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (file.equals(fd.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String ofdXml(String root, String body) {
        // Every element uses the ofd prefix bound to the OFD namespace.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ofd:" + root + " xmlns:ofd=\"http://www.ofdspec.org/2016\">" + body + "</ofd:" + root + ">";
    }

    /** An unsigned OFD of one page with two lines of text; with an XBRL attachment when xbrl is not null. */
    static Map<String, byte[]> ofd(String xbrl) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // DocRoot is relative to the archive root, Attachments is relative to Document.xml, and
        // FileLoc starts with a slash. Reading this package therefore exercises each form of path
        // resolution.
        entries.put("OFD.xml", utf8(ofdXml("OFD", "<ofd:DocBody><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody>")));
        entries.put("Doc_0/Document.xml", utf8(ofdXml("Document", "<ofd:Pages><ofd:Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/></ofd:Pages>"
                + (xbrl == null ? "" : "<ofd:Attachments>Attachs/Attachments.xml</ofd:Attachments>"))));
        // Two TextObjects hold one TextCode each. Their X attributes differ, but only the text is
        // read back.
        entries.put("Doc_0/Pages/Page_0/Content.xml", utf8(ofdXml("Page", "<ofd:Content><ofd:Layer><ofd:TextObject><ofd:TextCode X=\"1\">发票</ofd:TextCode>"
                + "</ofd:TextObject><ofd:TextObject><ofd:TextCode X=\"9\">0012</ofd:TextCode></ofd:TextObject></ofd:Layer></ofd:Content>")));
        if (xbrl != null) {
            // The attachment is marked as XBRL twice, by Format xbrl and by the .xbrl extension of
            // its FileLoc.
            entries.put("Doc_0/Attachs/Attachments.xml", utf8(ofdXml("Attachments",
                    "<ofd:Attachment ID=\"1\" Name=\"voucher\" Format=\"xbrl\"><ofd:FileLoc>/Doc_0/Attachs/voucher.xbrl</ofd:FileLoc></ofd:Attachment>")));
            entries.put("Doc_0/Attachs/voucher.xbrl", utf8(xbrl));
        }
        return entries;
    }

    /** Signs the OFD's Document.xml; signedValue makes SignedValue.dat from the bytes of Signature.xml. */
    static Map<String, byte[]> signOfd(Map<String, byte[]> entries, Contents signedValue) throws Exception {
        // OFD.xml is replaced to add a Signatures entry next to DocRoot. The given map is changed
        // in place and also returned.
        entries.put("OFD.xml", utf8(ofdXml("OFD", "<ofd:DocBody><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot>"
                + "<ofd:Signatures>Doc_0/Signs/Signatures.xml</ofd:Signatures></ofd:DocBody>")));
        entries.put("Doc_0/Signs/Signatures.xml", utf8(ofdXml("Signatures", "<ofd:Signature ID=\"1\" BaseLoc=\"Sign_0/Signature.xml\"/>")));
        // CheckValue is the Base64 SM3 of Document.xml as it stands at this moment, so changing
        // Document.xml afterwards makes the hash mismatch. SignedValue.dat is named relative to
        // Signature.xml.
        byte[] signatureXml = utf8(ofdXml("Signature", "<ofd:SignedInfo><ofd:References><ofd:Reference FileRef=\"/Doc_0/Document.xml\"><ofd:CheckValue>"
                + Base64.encode(SmUtil.sm3().digest(entries.get("Doc_0/Document.xml"))) + "</ofd:CheckValue></ofd:Reference></ofd:References></ofd:SignedInfo>"
                + "<ofd:SignedValue>SignedValue.dat</ofd:SignedValue>"));
        entries.put("Doc_0/Signs/Sign_0/Signature.xml", signatureXml);
        // The signature value is computed over the exact bytes stored as Signature.xml.
        entries.put("Doc_0/Signs/Sign_0/SignedValue.dat", signedValue.make(signatureXml));
        return entries;
    }

    /** A PDF of one page; with an embedded file when name is not null, in a kid of the name tree when kid. */
    static PDDocument pdf(String name, byte[] file, boolean kid) throws Exception {
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage());
        if (name != null) {
            PDComplexFileSpecification spec = new PDComplexFileSpecification();
            spec.setFile(name);
            spec.setEmbeddedFile(new PDEmbeddedFile(doc, new ByteArrayInputStream(file)));
            PDEmbeddedFilesNameTreeNode node = new PDEmbeddedFilesNameTreeNode();
            node.setNames(Collections.singletonMap(name, spec));
            PDEmbeddedFilesNameTreeNode root = node;
            // With kid, the root holds only kids and no names, so a lookup must descend to find
            // the file.
            if (kid) {
                root = new PDEmbeddedFilesNameTreeNode();
                root.setKids(Collections.singletonList(node));
            }
            // The name dictionary is attached only when a file is embedded, so a PDF made with a
            // null name has none.
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            names.setEmbeddedFiles(root);
            doc.getDocumentCatalog().setNames(names);
        }
        return doc;
    }

    static byte[] save(PDDocument doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // save also closes the document, so it cannot be used afterwards.
        doc.save(out);
        doc.close();
        return out.toByteArray();
    }

    /** A signed PDF; signer makes the /Contents from the signed byte ranges. */
    static byte[] signedPdf(Contents signer) throws Exception {
        // The unsigned PDF is saved and reloaded first, because saveIncremental appends an update
        // to a loaded file.
        try (PDDocument doc = PDDocument.load(save(pdf(null, null, false)))) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            // PDFBox calls this back with the bytes of the signed ranges and puts the returned
            // value into /Contents. Checked exceptions are wrapped because the callback may only
            // throw IOException.
            doc.addSignature(signature, content -> {
                try {
                    return signer.make(IoUtil.readBytes(content));
                } catch (Exception e) {
                    throw new IOException(e);
                }
            });
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The signature goes in an incremental update written after the original bytes, and
            // the whole result is returned.
            doc.saveIncremental(out);
            return out.toByteArray();
        }
    }
}
