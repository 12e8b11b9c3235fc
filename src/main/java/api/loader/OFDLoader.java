/*
 * Reads an OFD package, which is a zip archive, with java.util.zip and dom4j. Both public methods
 * open the archive, follow OFD.xml's DocBody/DocRoot to the document XML, and then walk paths
 * found inside it. extractAttach follows the Attachments list to the first entry flagged as XBRL
 * and returns its bytes as UTF-8 text, optionally saving them to a file. extractOriginalXML visits
 * each page's content XML and copies its TextCode text into a new XML string. Every path read from
 * the package goes through resolve before lookup, and readXml reads each XML entry fully into
 * memory before parsing it.
 */
package api.loader;

import api.VoucherFileInfo;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * OFD文件读取
 *
 */
public class OFDLoader {

    /**
     * 从OFD文件的附件中提取XBRL文件
     * @param ofdFilePath    OFD文件路径
     * @param outputFile     指定保存XBRL文件的路径（含具体文件名），为空时不保存
     * @return  类型为VoucherFileInfo
     * @throws Exception     文件读取异常，或OFD中没有XBRL附件
     */
    public VoucherFileInfo extractAttach(String ofdFilePath, String outputFile) throws Exception {
        // Try-with-resources closes the archive on every exit, including the not-found exception
        // thrown at the end.
        try (ZipFile zip = new ZipFile(ofdFilePath)) {
            String docPath = documentPath(zip);
            Element attachments = readXml(zip, docPath).element("Attachments");
            if (attachments != null) {
                // The Attachments text is relative to the document XML, e.g.
                // "Attachs/Attachments.xml" against "Doc_0/Document.xml" gives
                // "Doc_0/Attachs/Attachments.xml".
                String listPath = resolve(docPath, attachments.getTextTrim());
                for (Element attach : readXml(zip, listPath).elements("Attachment")) {
                    String fileLoc = attach.elementTextTrim("FileLoc");
                    // A Format attribute of xbrl in any letter case, or a FileLoc ending in .xbrl,
                    // qualifies. The first such attachment in list order wins and any later ones
                    // are ignored.
                    if ("xbrl".equalsIgnoreCase(attach.attributeValue("Format")) || fileLoc.toLowerCase().endsWith(".xbrl")) {
                        byte[] data = readEntry(zip, resolve(listPath, fileLoc));
                        if (StrUtil.isNotEmpty(outputFile)) {
                            FileUtil.writeBytes(data, new File(outputFile));
                        }
                        VoucherFileInfo voucherFileInfo = new VoucherFileInfo();
                        // Keeps only the part after the last slash, e.g. voucher.xbrl from
                        // /Doc_0/Attachs/voucher.xbrl. A bare name is kept whole because
                        // lastIndexOf returns -1 and the substring starts at 0.
                        voucherFileInfo.setFileName(fileLoc.substring(fileLoc.lastIndexOf('/') + 1));
                        voucherFileInfo.setXbrlContent(new String(data, StandardCharsets.UTF_8));
                        return voucherFileInfo;
                    }
                }
            }
            throw new RuntimeException("OFD文件中未找到XBRL附件");
        }
    }

    /**
     * 提取OFD文件中所有页面的文本内容
     * @param ofdFilePath    OFD文件路径
     * @return  按页顺序保存各页TextCode文本的XML
     * @throws Exception     文件读取异常
     */
    public String extractOriginalXML(String ofdFilePath) throws Exception {
        try (ZipFile zip = new ZipFile(ofdFilePath)) {
            String docPath = documentPath(zip);
            Element pages = readXml(zip, docPath).element("Pages");
            Document result = DocumentHelper.createDocument();
            Element root = result.addElement("OFD");
            // Pages are taken in the order the document XML lists them, and each adds one Page
            // element to the result. Each BaseLoc is resolved against the document's own path.
            for (Element page : pages.elements("Page")) {
                collectText(readXml(zip, resolve(docPath, page.attributeValue("BaseLoc"))), root.addElement("Page"));
            }
            return result.asXML();
        }
    }

    // 按文档顺序收集页面内容中每个TextCode的文本
    private static void collectText(Element element, Element page) {
        // Depth-first walk. A TextCode's text is copied and its children are not visited, while
        // any other element is searched recursively. Text therefore keeps document order, and
        // attributes such as X are dropped.
        for (Element child : element.elements()) {
            if ("TextCode".equals(child.getName())) {
                page.addElement("TextCode").setText(child.getText());
            } else {
                collectText(child, page);
            }
        }
    }

    // OFD.xml中DocBody/DocRoot指向的Document.xml路径
    private static String documentPath(ZipFile zip) throws Exception {
        // DocRoot is resolved against OFD.xml, which sits at the archive root, so a relative value
        // such as Doc_0/Document.xml is used unchanged.
        return resolve("OFD.xml", readXml(zip, "OFD.xml").element("DocBody").elementTextTrim("DocRoot"));
    }

    // 相对路径相对于引用它的文件所在目录，以"/"开头则从包根目录开始
    private static String resolve(String baseFile, String path) {
        // Zip entry names carry no leading slash, so dropping it makes an absolute package path
        // relative to the archive root.
        if (path.startsWith("/")) {
            return path.substring(1);
        }
        // Keeps the base path up to and including its last slash. With no slash the prefix is
        // empty.
        return baseFile.substring(0, baseFile.lastIndexOf('/') + 1) + path;
    }

    private static byte[] readEntry(ZipFile zip, String path) throws Exception {
        ZipEntry entry = zip.getEntry(path);
        // An absent entry fails with the resolved path in the message rather than returning null
        // to the XML parser.
        if (entry == null) {
            throw new RuntimeException("OFD文件中未找到" + path);
        }
        return IoUtil.readBytes(zip.getInputStream(entry));
    }

    // 解析XML时禁用外部实体
    private static Element readXml(ZipFile zip, String path) throws Exception {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Only the root element is returned, and callers navigate from it.
        return reader.read(new ByteArrayInputStream(readEntry(zip, path))).getRootElement();
    }
}
