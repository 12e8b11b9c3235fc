/*
 * Pulls one named embedded file out of a PDF with PDFBox. extractXBRLFromPDF loads the document,
 * reads the catalog's name dictionary and hands its embedded-files name tree to findFile, which
 * searches the tree recursively. The file's bytes are optionally written to outputFile, then
 * returned as UTF-8 text together with the requested name.
 */
package api.tools;

import api.VoucherFileInfo;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;

/**
 * PDF文件工具类
 *
 */
public class PDFTool {

    /**
     * 从PDF文件的内嵌文件中提取指定文件名的XBRL文件
     * @param pdfFilePath    PDF文件路径
     * @param fileName       内嵌文件名
     * @param outputFile     指定保存XBRL文件的路径（含具体文件名），为空时不保存
     * @return   返回类型为VoucherFileInfo
     */
    public static VoucherFileInfo extractXBRLFileFromPDF(String pdfFilePath, String fileName, String outputFile) {
        try (PDDocument doc = PDDocument.load(new File(pdfFilePath))) {
            PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
            // A PDF without a name dictionary skips the search and ends in the not-found exception
            // below.
            PDComplexFileSpecification spec = names == null ? null : findFile(names.getEmbeddedFiles(), fileName);
            // A missing tree, an unmatched name and a spec without an embedded stream all produce
            // the same message naming the file.
            if (spec == null || spec.getEmbeddedFile() == null) {
                throw new RuntimeException("PDF文件中未找到内嵌文件" + fileName);
            }
            byte[] data = spec.getEmbeddedFile().toByteArray();
            if (StrUtil.isNotEmpty(outputFile)) {
                FileUtil.writeBytes(data, new File(outputFile));
            }
            VoucherFileInfo voucherFileInfo = new VoucherFileInfo();
            voucherFileInfo.setFileName(fileName);
            voucherFileInfo.setXbrlContent(new String(data, StandardCharsets.UTF_8));
            return voucherFileInfo;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // 在内嵌文件名称树（含子节点）中查找文件
    private static PDComplexFileSpecification findFile(PDNameTreeNode<PDComplexFileSpecification> node, String fileName) throws IOException {
        if (node == null) {
            return null;
        }
        // This node's own names are checked before any kid, and kids are searched in list order,
        // so the first depth-first match is returned. A node may hold names, kids, or both.
        if (node.getNames() != null && node.getNames().containsKey(fileName)) {
            return node.getNames().get(fileName);
        }
        List<PDNameTreeNode<PDComplexFileSpecification>> kids = node.getKids();
        if (kids != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : kids) {
                PDComplexFileSpecification spec = findFile(kid, fileName);
                if (spec != null) {
                    return spec;
                }
            }
        }
        return null;
    }
}
