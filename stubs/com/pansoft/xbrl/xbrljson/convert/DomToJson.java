/*
 * Stand-in for DomToJson of the com.pansoft XBRL/JSON converter, outside code that no registry
 * serves: a plain XML-to-JSON conversion, handed on to hutool's XML, returned as fastjson.
 */
package com.pansoft.xbrl.xbrljson.convert;

import cn.hutool.json.XML;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class DomToJson {

    public JSONObject convertXmlJsonData(String xml) {
        return JSON.parseObject(XML.toJSONObject(xml, true).toString());
    }
}
