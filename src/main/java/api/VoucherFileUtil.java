package api;

import api.loader.OFDLoader;
import api.tools.PDFTool;

import com.alibaba.fastjson.JSONObject;
import com.pansoft.xbrl.xbrljson.convert.DomToJson;
import com.pansoft.xbrl.xbrljson.convert.JsonToXbrl;
import com.pansoft.xbrl.xbrljson.convert.XbrlToJson;
import com.pansoft.xbrl.xbrljson.util.PropUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 电子凭证文件提取及转换
 *
 */
public class VoucherFileUtil {
    private static Log log= LogFactory.getLog(VoucherFileUtil.class);

    static {
        //初始化映射加载文件
        PropUtil.initFileMap("VoucherType");
    }

    //默认内嵌开票XBRL文件的文件名
    private static String DEFAULT_ISSUER_XBRL_FILENAME="voucher_issuer.xbrl";

    /**
     * 从OFD文件中提取XBRL文件
     * @param ofdFilePath    OFD文件路径
     * @return  类型为VoucherFileInfo
     * @throws Exception     文件提取异常
     */
    public static VoucherFileInfo extractXBRLFromOFD(String ofdFilePath)throws Exception {
        return extractXBRLFromOFD(ofdFilePath,"");
    }

    /**
     * 从OFD文件中提取XBRL文件，并保存到指定的路径下
     * @param ofdFilePath     OFD文件路径
     * @param outputFile      指定保存XBRL文件的路径（含具体文件名）
     * @return   类型为VoucherFileInfo
     * @throws Exception    文件提取异常
     */
    public static VoucherFileInfo extractXBRLFromOFD(String ofdFilePath,String outputFile)throws Exception {
        VoucherFileInfo voucherFileInfo=null;
        //1.从OFD文件中提取XBRL文件信息
        voucherFileInfo = new OFDLoader().extractAttach(ofdFilePath, outputFile);
        return voucherFileInfo;
    }


    /**
     * 从PDF文件中提取XBRL文件
     * @param pdfFilePath    PDF文件路径
     * @return   返回类型为VoucherFileInfo
     */
    public static VoucherFileInfo extractXBRLFromPDF(String pdfFilePath){
        return extractXBRLFromPDF(pdfFilePath,"");
    }

    /**
     * 从PDF文件中提取XBRL文件，并保存到指定路径下
     * @param pdfFilePath    PDF文件路径
     * @param outputFile     指定保存XBRL文件的路径（含具体文件名）
     * @return   返回类型为VoucherFileInfo
     */
    public static VoucherFileInfo extractXBRLFromPDF(String pdfFilePath,String outputFile){
        return PDFTool.extractXBRLFileFromPDF(pdfFilePath,DEFAULT_ISSUER_XBRL_FILENAME,outputFile);
    }


    /**
     * 从OFD文件中提取所有文本内容（转换成JSON格式）
     * @param ofdFilePath       OFD文件路径
     * @return  类型为JSONObject
     * @throws Exception     文件提取异常
     */
    public static JSONObject extractJSONFromOFD(String ofdFilePath) throws Exception{
        String xmlValue=null;
        //1.读取OFD文件中所有文本内容
        xmlValue=new OFDLoader().extractOriginalXML(ofdFilePath);

        //2.将XML格式数据转换成JSON格式数据
        //3.将JSON内容输出
        return xml2Json(xmlValue);
    }

    /**
     * 将XBRL文件数据转成JSON数据
     * @param xbrlXml       XBRL格式后的XML数据
     * @param configId      报文格式配置文件项ID
     * @return  类型为JSONObject
     */
    public static JSONObject xbrl2Json(String xbrlXml,String configId){
        return new XbrlToJson().convertXbrlJsonData(xbrlXml,configId);
    }


    /**
     * 将JSON文件转成XBRL文件数据
     * @param jsonValue      JSON数据内容
     * @param configId       报文格式配置文件项ID
     * @return 类型为String
     * @throws Exception     数据转换异常
     */
    public static String json2Xbrl(String jsonValue,String configId) throws Exception{
        return new JsonToXbrl().convertXbrlXml(jsonValue,configId);
    }


    /**
     * 将XML文件内容（document4j格式）转成JSON数据
     * @param xmlValue       String类型XML数据
     * @return  类型为JSONObject
     */
    public static JSONObject xml2Json(String xmlValue){
        return new DomToJson().convertXmlJsonData(xmlValue);
    }

    public static void main(String[] args) throws Exception{
        VoucherFileInfo voucherFileInfo=extractXBRLFromOFD("D:\\demo\\电子凭证样例和验签方案1.2\\电子发票（铁路电子客票）相关\\样例\\售票换开样例.ofd","D:\\1\\1.txt");
        System.out.println(JSONObject.toJSONString(voucherFileInfo));
    }
}
