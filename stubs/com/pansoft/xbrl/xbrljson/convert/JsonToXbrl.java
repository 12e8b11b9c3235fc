/*
 * Stand-in for JsonToXbrl of the com.pansoft XBRL/JSON converter, outside code that no registry
 * serves: each key of the JSON becomes an item of an xbrli:xbrl instance in the configId's namespace.
 */
package com.pansoft.xbrl.xbrljson.convert;

import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.pansoft.xbrl.xbrljson.util.PropUtil;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class JsonToXbrl {

    public String convertXbrlXml(String jsonValue, String configId) throws Exception {
        Namespace namespace = Namespace.get("v", PropUtil.getNamespace(configId));
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("xbrli:xbrl", "http://www.xbrl.org/2003/instance");
        root.add(namespace);
        for (Map.Entry<String, Object> entry : JSON.parseObject(jsonValue).entrySet()) {
            root.addElement(QName.get(entry.getKey(), namespace)).setText(Objects.toString(entry.getValue(), ""));
        }
        return document.asXML();
    }
}
