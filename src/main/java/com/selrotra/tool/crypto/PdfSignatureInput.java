/*
 * Holds the three byte arrays a PDF signature check works on, plus two static Base64 helpers from
 * Hutool.
 */
package com.selrotra.tool.crypto;

import java.util.Arrays;

import cn.hutool.core.codec.Base64;

/**
 * PDF签名验证的输入数据
 *
 */
public class PdfSignatureInput {
    /**
     * 签名覆盖的字节范围内容
     */
    public byte[] signedContent;

    /**
     * 签名值（/Contents）
     */
    public byte[] signature;

    /**
     * 完整的PDF文件内容
     */
    public byte[] pdfBytes;

    /**
     * 判断数据是否为Base64编码的文本
     * @param data    待判断的数据（签名域末尾的0填充不计）
     * @return  true代表为Base64文本，false代表为DER等二进制数据
     */
    public static boolean isBase64(byte[] data) {
        int end = data.length;
        // Trailing zero bytes are dropped before the test, e.g. the bytes of "MA" followed by two
        // zero bytes are checked as "MA" only.
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        return Base64.isBase64(Arrays.copyOf(data, end));
    }

    /**
     * 解码PDF元数据中以Base64编码保存的XML
     * @param xml     Base64编码的XML
     * @return  XML文件内容字节数组
     */
    public static byte[] decodeXml(String xml) {
        return Base64.decode(xml);
    }
}
