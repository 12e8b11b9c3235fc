package com.selrotra.tool.crypto;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import cn.hutool.crypto.SmUtil;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 签名验证用到的密码运算
 *
 */
public final class CryptoHelper {
    private static final Provider PROVIDER = new BouncyCastleProvider();

    /**
     * 判断签名数据是否为PDF签名采用的CMS格式（ContentInfo，类型为id-signedData）
     * @param data    签名数据
     * @return  true代表为CMS格式
     */
    public static boolean isPdfSignature(byte[] data) {
        try (ASN1InputStream in = new ASN1InputStream(data)) {
            ASN1Sequence seq = ASN1Sequence.getInstance(in.readObject());
            return CMSObjectIdentifiers.signedData.equals(seq.getObjectAt(0));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 计算SM3摘要
     * @param data    原文
     * @return  32字节摘要
     */
    public static byte[] digest(byte[] data) {
        return SmUtil.sm3().digest(data);
    }

    /**
     * 计算SM3摘要
     * @param data    原文
     * @return  32字节摘要
     */
    public static byte[] computeDigest(byte[] data) {
        return digest(data);
    }

    /**
     * 用证书公钥按证书的签名算法验证签名
     * @param signature     DER编码的签名值
     * @param certificate   DER编码的X.509证书
     * @param data          原文
     * @return  验签结果，true代表验签成功
     * @throws Exception    证书或签名无法解析
     */
    public static boolean verifyCms(byte[] signature, byte[] certificate, byte[] data) throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", PROVIDER)
                .generateCertificate(new ByteArrayInputStream(certificate));
        Signature verifier = Signature.getInstance(cert.getSigAlgName(), PROVIDER);
        verifier.initVerify(cert.getPublicKey());
        verifier.update(data);
        return verifier.verify(signature);
    }

    /**
     * 用证书公钥按证书的签名算法验证签名
     * @param signature     DER编码的签名值
     * @param certificate   DER编码的X.509证书
     * @param data          原文
     * @return  验签结果，true代表验签成功
     * @throws Exception    证书或签名无法解析
     */
    public static boolean verify(byte[] signature, byte[] certificate, byte[] data) throws Exception {
        return verifyCms(signature, certificate, data);
    }
}
