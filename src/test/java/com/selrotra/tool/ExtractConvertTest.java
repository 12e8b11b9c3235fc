/*
 * JUnit 4 tests for the extraction and conversion entry points of BossVoucherFileUtil and
 * VoucherFileUtil. Each test builds its input in memory with the TestFiles helpers: OFD zips, PDFs
 * with embedded files or metadata, and plain zips. When a path is needed, the input is written
 * under a TemporaryFolder. The returned content is compared with the known XBRL string. The tests
 * expect both overloads of the OFD and PDF extractors to return the same content, and expect each
 * missing-part case to throw a message naming what was absent.
 */
package com.selrotra.tool;

import static com.selrotra.tool.TestFiles.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import api.VoucherFileInfo;
import api.VoucherFileUtil;
import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.FileUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class ExtractConvertTest {
    /**
     * The sample XBRL is the expected output throughout. Its Chinese buyer name makes a wrong
     * charset in any extractor show up as a mismatch.
     */
    private static final String XBRL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\""
            + " xmlns:v=\"urn:voucher:einvoice\"><v:InvoiceNumber>0012</v:InvoiceNumber><v:Buyer>某公司</v:Buyer></xbrli:xbrl>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fresh folder per call lets every file share the name "file" without clashing.
     */
    private String file(byte[] data) throws Exception {
        return write(tmp.newFolder(), "file", data).getPath();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void assertMessage(String expected, ThrowingRunnable call) {
        // Any Exception subtype passes. The message is also used as the assertion text, so a
        // failure prints what was actually thrown.
        String message = assertThrows(Exception.class, call).getMessage();
        assertTrue(message, message.contains(expected));
    }

    @Test
    public void extractXBRLFromOFDReadsAndSavesAttachment() throws Exception {
        String ofd = file(zip(ofd(XBRL)));
        // The out directory does not exist yet, so the read(out) assertion also expects the save
        // to create parent folders.
        File out = new File(tmp.getRoot(), "out/voucher.xbrl");
        VoucherFileInfo info = BossVoucherFileUtil.extractXBRLFromOFD(ofd, out.getPath());
        // The fixture's FileLoc is /Doc_0/Attachs/voucher.xbrl, so only its last path segment is
        // expected as the name.
        assertEquals("voucher.xbrl", info.getFileName());
        assertEquals(XBRL, info.getXbrlContent());
        assertEquals(XBRL, read(out));
        assertEquals(XBRL, BossVoucherFileUtil.extractXBRLFromOFD(ofd).getXbrlContent());
    }

    @Test
    public void extractJSONFromOFDGivesTextOfPages() throws Exception {
        JSONObject json = VoucherFileUtil.extractJSONFromOFD(file(zip(ofd(null))));
        // The fixture page holds two TextCode elements, "发票" then "0012", which are expected as
        // one array in that order.
        assertEquals("[\"发票\",\"0012\"]", json.getJSONObject("OFD").getJSONObject("Page").getJSONArray("TextCode").toJSONString());
    }

    @Test
    public void extractXBRLFromPDFReadsAndSavesEmbeddedFile() throws Exception {
        // kid is true, so the file sits one level down in the name tree and the lookup must search
        // kids.
        String pdf = file(save(pdf("voucher_issuer.xbrl", utf8(XBRL), true)));
        File out = new File(tmp.getRoot(), "voucher_issuer.xbrl");
        assertEquals(XBRL, BossVoucherFileUtil.extractXBRLFromPDF(pdf, out.getPath()).getXbrlContent());
        assertEquals(XBRL, read(out));
        // The one-argument overload is expected to look for voucher_issuer.xbrl by default, the
        // name used for the embedded file here.
        assertEquals("voucher_issuer.xbrl", BossVoucherFileUtil.extractXBRLFromPDF(pdf).getFileName());
    }

    @Test
    public void xbrlAndJsonConvertBothWays() throws Exception {
        JSONObject json = BossVoucherFileUtil.xbrl2Json(XBRL, "EInvoice");
        assertEquals("{\"InvoiceNumber\":\"0012\",\"Buyer\":\"某公司\"}", json.toJSONString());
        // Converting back to XBRL and then to JSON again must give an equal object.
        assertEquals(json, BossVoucherFileUtil.xbrl2Json(BossVoucherFileUtil.json2Xbrl(json.toJSONString(), "EInvoice"), "EInvoice"));
    }

    @Test
    public void xml2JsonMakesKeysArraysAndText() {
        // The two item siblings are expected to become a JSON array, while the single payer stays
        // a plain string.
        JSONObject json = BossVoucherFileUtil.xml2Json("<bill><item>1</item><item>2</item><payer>某人</payer></bill>").getJSONObject("bill");
        assertEquals("某人", json.getString("payer"));
        assertEquals(2, json.getJSONArray("item").size());
    }

    @Test
    public void extractXMLFromPDFReadsHiddenXmlElseEmbeddedXml() throws Exception {
        PDDocument hidden = pdf(null, null, false);
        // hidexml holds the XML Base64-encoded in the document information. The second PDF has no
        // such key, only an embedded bill.xml.
        hidden.getDocumentInformation().setCustomMetadataValue("hidexml", Base64.encode("<bill>票据</bill>"));
        assertEquals("<bill>票据</bill>", new String(BossVoucherFileUtil.extractXMLFromPDF(save(hidden)), StandardCharsets.UTF_8));
        byte[] embedded = save(pdf("bill.xml", utf8("<bill/>"), false));
        assertEquals("<bill/>", new String(BossVoucherFileUtil.extractXMLFromPDF(embedded), StandardCharsets.UTF_8));
    }

    @Test
    public void extractXBRLFromZipTakesFirstXmlEntry() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("readme.txt", utf8("readme"));
        entries.put("voucher.xml", utf8(XBRL));
        // LinkedHashMap keeps readme.txt ahead of voucher.xml in the zip, so this checks that a
        // non-xml first entry is skipped.
        assertEquals(XBRL, new String(BossVoucherFileUtil.extractXBRLFromZip(zip(entries)), StandardCharsets.UTF_8));
    }

    @Test
    public void missingPartsAreReported() throws Exception {
        String noAttachment = file(zip(ofd(null)));
        assertMessage("XBRL", () -> BossVoucherFileUtil.extractXBRLFromOFD(noAttachment));
        String noXbrl = file(save(pdf("other.xbrl", utf8(XBRL), false)));
        assertMessage("voucher_issuer.xbrl", () -> BossVoucherFileUtil.extractXBRLFromPDF(noXbrl));
        // The unknown type name is expected to appear in the error message.
        assertMessage("NoSuchType", () -> BossVoucherFileUtil.xbrl2Json(XBRL, "NoSuchType"));
        byte[] noXml = zip(Collections.singletonMap("readme.txt", utf8("readme")));
        assertMessage("压缩包中未找到xml后缀的文件", () -> BossVoucherFileUtil.extractXBRLFromZip(noXml));
    }

    @Test
    public void mainPrintsSampleXbrlAsJson() throws Exception {
        File sample = new File("D:\\demo\\电子凭证样例和验签方案1.2\\电子发票（铁路电子客票）相关\\样例\\售票换开样例.ofd");
        File out = new File("D:\\1\\1.txt");
        // Places a generated OFD at the fixed sample path, then expects main to save the XBRL to
        // the fixed output file and print the result as JSON. Stdout is restored and the sample
        // deleted even if main throws.
        FileUtil.writeBytes(zip(ofd(XBRL)), sample);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            VoucherFileUtil.main(new String[0]);
        } finally {
            System.setOut(stdout);
            FileUtil.del(sample);
        }
        assertEquals(XBRL, read(out));
        FileUtil.del(out);
        assertEquals(XBRL, JSON.parseObject(printed.toString("UTF-8")).getString("xbrlContent"));
    }
}
