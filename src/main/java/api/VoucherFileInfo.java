package api;

import lombok.Data;

/**
 * 从凭证文件中提取的XBRL文件信息
 *
 */
@Data
public class VoucherFileInfo {
    /**
     * 附件文件名
     */
    private String fileName;

    /**
     * XBRL文件内容（UTF-8）
     */
    private String xbrlContent;
}
