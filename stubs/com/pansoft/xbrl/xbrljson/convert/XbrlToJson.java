/*
 * Stand-in for XbrlToJson of the com.pansoft XBRL/JSON converter, outside code that no registry
 * serves: each item of the instance in the configId's namespace becomes a key with its text.
 */
package com.pansoft.xbrl.xbrljson.convert;

import java.io.StringReader;

import com.alibaba.fastjson.JSONObject;
import com.pansoft.xbrl.xbrljson.util.PropUtil;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XbrlToJson {

    public JSONObject convertXbrlJsonData(String xbrlXml, String configId) {
        String namespace = PropUtil.getNamespace(configId);
        JSONObject json = new JSONObject(true);
        try {
            for (Element item : SAXReader.createDefault().read(new StringReader(xbrlXml)).getRootElement().elements()) {
                if (namespace.equals(item.getNamespaceURI())) {
                    json.put(item.getName(), item.getText());
                }
            }
        } catch (DocumentException e) {
            throw new IllegalArgumentException("XBRL解析失败", e);
        }
        return json;
    }
}
