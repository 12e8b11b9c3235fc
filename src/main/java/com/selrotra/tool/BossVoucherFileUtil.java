/*
 * Verifies digital signatures on electronic voucher files (ZIP, PDF and OFD) and extracts the XML
 * or XBRL data embedded in them; extraction and format conversion are passed on to
 * VoucherFileUtil. pdfVerify reads the PDF signature through SignatureVerifier and then takes one
 * of two paths: CMS verification through PDFBox and BouncyCastle, or a separate digest-and-verify
 * path. ofdVerify walks the OFD archive from OFD.xml to the signature list, then to the signature
 * XML and its signed value, and verifies according to the signature's encoding. Checked exceptions
 * from the delegates are rethrown unchanged through sneakyThrow, while the two verify methods wrap
 * every failure in RuntimeException.
 */
package com.selrotra.tool;

import api.VoucherFileInfo;
import api.VoucherFileUtil;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.IoUtil;
import cn.hutool.crypto.SmUtil;

import com.alibaba.fastjson.JSONObject;
import com.selrotra.tool.signature.asn1.SignedData;
import com.selrotra.tool.crypto.CryptoHelper;
import com.selrotra.tool.crypto.PdfSignatureInput;
import com.selrotra.tool.asn1.envelope.Envelope;
import com.selrotra.tool.asn1.payload.TaggedBlock;
import com.selrotra.tool.signature.pdf.SignatureVerifier;
import com.selrotra.tool.asn1.version.Revision;
import com.selrotra.tool.asn1.version.VersionedBlock;
import com.ygsoft.abc.mapp.ygca.gwcw.factory.SignatureServiceFactory;
import com.ygsoft.abc.mapp.ygca.gwcw.service.ISignatureService;
import com.ygsoft.abc.mapp.ygca.gwcw.util.IOUtil;
import com.zhejiang.BillExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 凭证文件工具类
 *
 */
public class BossVoucherFileUtil {

    /**
     * Created once from the factory when the class loads and shared by every zipVerify call.
     */
    public static final ISignatureService signatureService = SignatureServiceFactory.getInstance();
    /**
     * 验证压缩包的有效性
     *
     * @param inPath 待验签文件路径
     * @return 验签结果，true代表验签成功，false代表验签失败
     */
    public static boolean zipVerify(String inPath){
        // The whole file is read into memory and its bytes are handed to the service, whose answer
        // is returned as is.
        return signatureService.verifyZip(IOUtil.readFile(inPath));
    }

    /**
     * 验证PDF版式文件的数字签名
     *
     * @param pdfFile pdf路径
     * @return 验签结果，true代表验签成功，false代表验签失败
     */
    public static boolean pdfVerify(String pdfFile) {
        // Any failure here, including the null check below, reaches the caller as a
        // RuntimeException wrapping the cause rather than as a false result.
        try {
            // The whole PDF is read into memory; input carries the signature bytes, the signed
            // content and the raw PDF bytes used by both branches below.
            PdfSignatureInput input = SignatureVerifier.loadPdfSignature(Files.readAllBytes(new File(pdfFile).toPath()));

            // 要求所有输入数据均不能为空
            if (input.signedContent == null || input.signature == null) {
                throw new RuntimeException("params cannot be null");
            }

            byte[] payload = input.signature;

            // 对Base64编码的数据进行解码
            if (PdfSignatureInput.isBase64(payload)) {
                // The decoded bytes are written back into input so that verifySignature and the
                // non-CMS branch both see binary data instead of Base64 text.
                payload = Base64.decode(payload);
                input.signature = payload;
            }

            // 判断签名是否为CMS格式
            if (CryptoHelper.isPdfSignature(payload)) {
                // 加载文档
                PDDocument doc = PDDocument.load(input.pdfBytes);

                // The signature dictionaries are listed in document order, and only the last one
                // is verified.
                final List<PDSignature> sigs = doc.getSignatureDictionaries();
                // 获取最后一个签名
                int len = sigs.size();
                // With no signature dictionaries len is 0, get(-1) throws, and the caller sees a
                // RuntimeException.
                PDSignature s = sigs.get(len - 1);

                // 签名内容
                payload = s.getContents(input.pdfBytes);
                // The document is closed once the contents have been read; the later steps use
                // only payload and input.pdfBytes.
                doc.close();

                // The embedded contents may themselves be Base64 text, so they go through the same
                // check before CMS parsing.
                if (PdfSignatureInput.isBase64(payload)) {
                    payload = Base64.decode(payload);
                }

                CMSSignedData signedData = new CMSSignedData(payload);
                // 签名者信息
                SignerInformation si = signedData.getSignerInfos().getSigners().iterator().next();
                // Only the first signer is considered, and its identifier selects its certificate
                // from the CMS certificate store.
                Selector<X509CertificateHolder> sid = si.getSID();

                // The first matching certificate is taken; if none matches, next() throws and the
                // caller gets a RuntimeException.
                X509CertificateHolder signerCert = signedData.getCertificates().getMatches(sid).iterator().next();

                String subject = signerCert.getSubject().toString();

                // A signer whose subject contains both of these exact O and CN values is handed to
                // BillExtractor instead of the generic CMS check.
                boolean fromBillCentre = subject.contains("O=12330000470034352M") && subject.contains("CN=浙江省财政票据管理中心");

                if (fromBillCentre) {
                    final boolean[] extract = BillExtractor.verify(input.pdfBytes);
                    // Both flags returned by BillExtractor must be true for the PDF to pass.
                    return extract[0] && extract[1];
                }
                // 验证CMS
                return SignatureVerifier.verifySignature(input);
            }

            // In the non-CMS path, processing restarts from the signature bytes, which are already
            // Base64-decoded when needed.
            payload = input.signature;
            byte[] content = input.signedContent;

            // 解析签名数据、证书和CRL
            SignedData gmSignedData = SignatureVerifier.parseContentInfo(payload).signedData;
            // The first parsed certificate is used as the signer certificate in the final
            // verifyCms call.
            X509Certificate[] certs = SignatureVerifier.parseCertificates(gmSignedData.certificates);
            byte[] cms = SignatureVerifier.encodeAsn1(gmSignedData.encapContent);
            // The encoded timestamp sequence opens the block that gets digested, so len starts at
            // its length.
            byte[] info = gmSignedData.timestamp.toSequence().getEncoded();

            int len = info.length;
            byte[] crl = null;

            // 根据实际内容补全crl数据
            if (gmSignedData.crls != null) {
                ASN1Sequence seq = gmSignedData.crls;
                // The CRL sequence is wrapped as explicit tag [1] before encoding, and its length
                // is added to len.
                crl = SignatureVerifier.encodeAsn1(new DLTaggedObject(true, 1, seq));
                len += crl.length;
            }

            // 合并签名者信息与crl
            byte[] obj = new byte[len];
            // For example, a 100-byte info and a 40-byte crl give a 140-byte obj, with the crl
            // copied in at offset 100.
            System.arraycopy(info, 0, obj, 0, info.length);

            if (crl != null) {
                System.arraycopy(crl, 0, obj, info.length, crl.length);
            }

            // 计算摘要并拼接
            byte[] infoDigest = CryptoHelper.digest(obj);
            // Both digests come from CryptoHelper.digest, so for a digest of n bytes the combined
            // buffer is 2n bytes.
            byte[] contentDigest = CryptoHelper.digest(content);
            byte[] signedData = new byte[infoDigest.length + contentDigest.length];
            // The order matters for verification: the content digest fills the first half and the
            // info digest fills the second half.
            System.arraycopy(contentDigest, 0, signedData, 0, contentDigest.length);
            System.arraycopy(infoDigest, 0, signedData, contentDigest.length, infoDigest.length);

            // 验证签名
            return CryptoHelper.verifyCms(cms, certs[0].getEncoded(), signedData);
        } catch (Exception e) {
            // Checked exceptions are wrapped, so callers never see a false result for input that
            // cannot be parsed.
            throw new RuntimeException(e);
        }
    }

    /**
     * 验证OFD版式文件的数字签名
     *
     * @param ofdFile OFD文件路径
     * @return 验签结果，true代表验签成功，false代表验签失败
     */
    public static boolean ofdVerify(String ofdFile) {
        File file = new File(ofdFile);
        // try-with-resources closes the archive on every exit path, including the early throws.
        try (ZipFile zipFile = new ZipFile(file)) {
            // OFD.xml sits at the archive root, and DocBody/Signatures gives the path of the
            // signature list; if DocBody is missing, element() returns null and the resulting NPE
            // is wrapped below.
            Element root = parseXml(SignatureVerifier.readEntryText(zipFile, "OFD.xml")).getRootElement();
            Element signatures = root.element("DocBody").element("Signatures");

            if (signatures == null) {
                throw new RuntimeException("文档不包含数字签名");
            }

            String signaturePath = signatures.getText();
            // The prefix is the first path segment, e.g. "Doc_0/Signs/Signatures.xml" gives
            // "Doc_0"; a path without a slash makes substring throw.
            String signaturePrefix = signaturePath.substring(0, signaturePath.indexOf("/"));
            // Only the first Signature element's BaseLoc is followed, so only one signature is
            // verified per document.
            String signatureBasePath = parseXml(SignatureVerifier.readEntryText(zipFile, signaturePath)).getRootElement().element("Signature").attribute("BaseLoc").getValue();

            if (!signatureBasePath.contains(signaturePrefix)) {
                // A BaseLoc without the prefix is treated as relative to the signature list's
                // directory, e.g. "Sign_0/Signature.xml" becomes
                // "Doc_0/Signs/Sign_0/Signature.xml".
                signatureBasePath = signaturePath.substring(0, signaturePath.lastIndexOf("/")) + "/" + signatureBasePath;
            }

            String signatureXml = SignatureVerifier.readEntryText(zipFile, signatureBasePath);

            Document document = parseXml(signatureXml);
            // SignedValue names the archive entry that holds the raw signature bytes.
            String signedValuePath = document.getRootElement().element("SignedValue").getText();

            if (!signedValuePath.contains(signaturePrefix)) {
                // The signed value path is resolved the same way, but against the directory of the
                // signature XML.
                signedValuePath = signatureBasePath.substring(0, signatureBasePath.lastIndexOf("/")) + "/" + signedValuePath;
            }

            // A leading slash is removed so that the name matches the archive entry name.
            signedValuePath = signedValuePath.startsWith("/") ? signedValuePath.substring(1) : signedValuePath;
            InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(signedValuePath));
            byte[] signedValue = IoUtil.readBytes(inputStream);
            SignatureVerifier signatureVerifier = new SignatureVerifier();
            signatureVerifier.signatureXml = signatureXml;
            signatureVerifier.signatureData = signedValue;
            // The reference hashes listed in the signature XML are checked against the archive
            // entries before the signature itself is examined.
            SignatureVerifier.verifyReferenceHashes(zipFile, signatureVerifier.signatureXml);
            // This digest of the UTF-8 signature XML is the value each branch below compares with
            // the hash recorded inside the signature.
            byte[] hashValue = CryptoHelper.digest(signatureVerifier.signatureXml.getBytes(StandardCharsets.UTF_8));

            byte[] asn1 = signatureVerifier.signatureData;

            // 若为pdf底层签名格式，则按照pdf签名格式验签
            if (CryptoHelper.isPdfSignature(asn1)) {
                // CMS branch: the signature covers the signed attributes, and those attributes
                // carry the document hash.
                CMSSignedData cms = new CMSSignedData(asn1);

                // certificate
                Store<X509CertificateHolder> certificates = cms.getCertificates();

                // signerInformation
                SignerInformation signerInformation = cms.getSignerInfos().getSigners().iterator().next();
                // The DER encoding of the signed attributes is the data the signature value was
                // computed over.
                byte[] payload = signerInformation.getEncodedSignedAttributes();

                // attributes
                byte[] expectedHash = ((DEROctetString) signerInformation.getSignedAttributes().get(CMSAttributes.messageDigest).getAttributeValues()[0]).getOctets();

                // The messageDigest attribute must equal the digest of the signature XML;
                // otherwise verification stops with an exception.
                if (!Arrays.equals(hashValue, expectedHash)) {
                    throw new RuntimeException("incorrect hash value");
                }

                // The signer's certificate is found by its identifier in the CMS store; only the
                // first match is used.
                X509CertificateHolder holder = (X509CertificateHolder) certificates.getMatches(signerInformation.getSID()).iterator().next();
                return CryptoHelper.verifyCms(signerInformation.getSignature(), holder.getEncoded(), payload);
            } else {
                // Non-CMS branch: the raw signature bytes are parsed as an ASN.1 sequence, and its
                // element count decides how they are laid out.
                ASN1Sequence asn1Sequence = ASN1Sequence.getInstance(asn1);
                Revision revision;

                // 根据asn1sequence格式获取版本类型，从而定位对应的版本解析进行验签
                if (asn1Sequence.size() >= 4 && asn1Sequence.size() <= 5) {
                    // A sequence of 4 or 5 elements is read with the v4 layout.
                    revision = Revision.v4;
                } else if (asn1Sequence.size() == 2) {
                    // A sequence of exactly 2 elements is read with the v1 layout; any other count
                    // is rejected below.
                    revision = Revision.v1;
                } else {
                    throw new IllegalArgumentException("未知的数据结构，无法匹配任何已知版本电子签章数据。");
                }

                // VersionedBlock parses the sequence according to the chosen revision, and parse()
                // returns the matching type.
                VersionedBlock signature = new VersionedBlock(revision, asn1Sequence);

                switch (signature.version) {
                    case v4: {
                        // For v4, parse() is expected to return a TaggedBlock whose header holds
                        // the data hash and whose cert holds the signer certificate.
                        TaggedBlock block = (TaggedBlock) signature.parse();

                        // The hash stored in the header must match the digest of the signature
                        // XML.
                        if (!Arrays.equals(hashValue, block.header.dataHash.getBytes())) {
                            throw new RuntimeException("incorrect hash value");
                        }

                        byte[] certificate = block.cert.getOctets();

                        if (certificate == null) {
                            throw new RuntimeException("certificate not found");
                        }

                        // The DER encoding of the header is the data covered by the signature.
                        byte[] signedBytes = block.header.getEncoded();
                        byte[] content = block.signature.getBytes();

                        // 对content中记录的sm2进行格式转换
                        if (content.length == 64) {
                            // A 64-byte value is treated as raw SM2 r||s and converted to ASN.1
                            // form before verification; longer values are passed through as they
                            // are.
                            content = SmUtil.rsPlainToAsn1(content);
                        }
                        return CryptoHelper.verifyCms(content, certificate, signedBytes);
                    }
                    case v1: {
                        // For v1, parse() is expected to return an Envelope whose block carries
                        // the data hash and the certificate.
                        Envelope envelope = (Envelope) signature.parse();

                        if (!Arrays.equals(hashValue, envelope.block.dataHash.getBytes())) {
                            throw new RuntimeException("incorrect hash value");
                        }

                        byte[] certificate = envelope.block.cert.getOctets();

                        if (certificate == null) {
                            throw new RuntimeException("certificate not found");
                        }

                        // Unlike v4, the whole block is the signed data here, not just a header.
                        byte[] signedBytes = envelope.block.getEncoded();
                        byte[] content = envelope.signature.getBytes();

                        // 对content中记录的sm2进行格式转换
                        if (content.length == 64) {
                            // The same 64-byte raw r||s conversion applies as in the v4 case.
                            content = SmUtil.rsPlainToAsn1(content);
                        }
                        return CryptoHelper.verifyCms(content, certificate, signedBytes);
                    }
                    default: {
                        throw new RuntimeException("unknown version");
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including a hash mismatch or an unknown layout, is rethrown wrapped
            // in RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * 从OFD文件中提取XBRL文件
     * @param ofdFilePath    OFD文件路径
     * @return  类型为VoucherFileInfo
     */
    public static VoucherFileInfo extractXBRLFromOFD(String ofdFilePath){
        try {
            return VoucherFileUtil.extractXBRLFromOFD(ofdFilePath);
        } catch (Throwable throwable) {
            // sneakyThrow rethrows the original checked exception unchanged even though this
            // method declares none.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 从OFD文件中提取XBRL文件，并保存到指定的路径下
     * @param ofdFilePath     OFD文件路径
     * @param outputFile      指定保存XBRL文件的路径（含具体文件名）
     * @return   类型为VoucherFileInfo
     */
    public static VoucherFileInfo extractXBRLFromOFD(String ofdFilePath,String outputFile){
        try {
            return VoucherFileUtil.extractXBRLFromOFD(ofdFilePath,outputFile);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 从PDF文件中提取XBRL文件
     * @param pdfFilePath    PDF文件路径
     * @return   返回类型为VoucherFileInfo
     */
    public static VoucherFileInfo extractXBRLFromPDF(String pdfFilePath){
        return VoucherFileUtil.extractXBRLFromPDF(pdfFilePath);
    }

    /**
     * 从PDF文件中提取XBRL文件，并保存到指定路径下
     * @param pdfFilePath    PDF文件路径
     * @param outputFile     指定保存XBRL文件的路径（含具体文件名）
     * @return   返回类型为VoucherFileInfo
     */
    public static VoucherFileInfo extractXBRLFromPDF(String pdfFilePath,String outputFile){
        return VoucherFileUtil.extractXBRLFromPDF(pdfFilePath,outputFile);
    }

    /**
     * 将XBRL文件数据转成JSON数据
     * @param xbrlXml       XBRL格式后的XML数据
     * @param configId      报文格式配置文件项ID
     * @return  类型为JSONObject
     */
    public static JSONObject xbrl2Json(String xbrlXml,String configId){
        return VoucherFileUtil.xbrl2Json(xbrlXml,configId);
    }

    /**
     * 将JSON文件转成XBRL文件数据
     * @param jsonValue      JSON数据内容
     * @param configId       报文格式配置文件项ID
     * @return 类型为String
     */
    public static String json2Xbrl(String jsonValue,String configId){
        // This initial value is never returned on failure, because sneakyThrow always throws.
        String xbrl="";
        try {
            xbrl = VoucherFileUtil.json2Xbrl(jsonValue,configId);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
        return xbrl;
    }

    /**
     * 将XML文件内容（document4j格式）转成JSON数据
     * @param xmlValue       String类型XML数据
     * @return  类型为JSONObject
     */
    public static JSONObject xml2Json(String xmlValue){
        return VoucherFileUtil.xml2Json(xmlValue);
    }

    /**
     * 从PDF文件中提取xml
     *
     * @param content pdf数据内容
     * @return xml文件内容字节数组
     */
    public static byte[] extractXMLFromPDF(byte[] content){
        try {
            PDDocument doc = PDDocument.load(new ByteArrayInputStream(content));
            final PDDocumentInformation di = doc.getDocumentInformation();
            // A PDF may carry its XML in the custom metadata key "hidexml".
            String xbrl = di.getCustomMetadataValue("hidexml");
            // The document is closed before decoding, since only the metadata string is needed
            // after this point.
            doc.close();
            if (xbrl == null || xbrl.isEmpty()) {
                // When the metadata value is absent or empty, extraction falls back to
                // BillExtractor working on the raw PDF bytes.
                return BillExtractor.pdfToXml(content);
            }
            return PdfSignatureInput.decodeXml(xbrl);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 从zip压缩包中提取xbrl文件内容
     *
     * @param content 压缩包数据内容
     * @return XBRL文件内容
     */
    public static byte[] extractXBRLFromZip(byte[] content){
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(content);
            // Entries are scanned in archive order, and only the first entry whose name ends in
            // "xml" is returned.
            ZipInputStream zip = new ZipInputStream(bais);
            ZipEntry entry = zip.getNextEntry();
            while (entry != null) {
                if (entry.getName().endsWith("xml")) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // After getNextEntry, the stream reads only the current entry, so the copy
                    // stops at that entry's end.
                    IoUtil.copy(zip, baos);
                    zip.close();
                    return baos.toByteArray();
                }
                entry = zip.getNextEntry();
            }
            zip.close();
            // Reached only when no entry name ends with "xml"; the stream has already been closed.
            throw new RuntimeException("压缩包中未找到xml后缀的文件");
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // 解析XML时禁用外部实体
    private static Document parseXml(String xml) throws Exception {
        SAXReader reader = new SAXReader();
        // External general and parameter entities are turned off before reading, so entity
        // declarations in the signature files cannot pull in outside content.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return reader.read(new StringReader(xml));
    }

    // 不经包装地重新抛出原异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
