/*
 * Stand-in for PropUtil of the com.pansoft XBRL/JSON converter, outside code that no registry
 * serves. Written from this project's callers: it loads the voucher type map, configId=namespace.
 */
package com.pansoft.xbrl.xbrljson.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class PropUtil {
    private static final Properties FILE_MAP = new Properties();

    /**
     * 加载类路径下的映射文件 name.properties
     */
    public static void initFileMap(String name) {
        try (InputStream in = PropUtil.class.getClassLoader().getResourceAsStream(name + ".properties")) {
            if (in == null) {
                throw new IllegalStateException("未找到映射文件" + name + ".properties");
            }
            FILE_MAP.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 报文格式配置项对应的XBRL命名空间
     */
    public static String getNamespace(String configId) {
        String namespace = FILE_MAP.getProperty(configId);
        if (namespace == null) {
            throw new IllegalArgumentException("未知的报文格式配置项: " + configId);
        }
        return namespace;
    }
}
