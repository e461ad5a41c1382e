/*
 * Holds static helpers: one reads the text of the first matching XML element from a string, one
 * reads the Android ID from the secure settings, and one looks up the IP address in the ARP table
 * for a peer-to-peer interface entry whose hardware address contains the given string. Each
 * returns an empty string or null on failure instead of throwing.
 */
package com.ex.utils;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProtocolUtils {
    /**
     * Returns the value of the first child of the first element named elementName that has any
     * children. For example, with "<a><b/><b>x</b></a>" and "b" the empty first b is skipped and
     * "x" is returned. Returns "" when parsing fails or no such element exists. Under the DOM
     * rules, the result is null if that first child is an element rather than text.
     */
    public static String getElementValue(String xml, String elementName) {
        Document doc = null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // 禁止解析外部实体
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // 解析器不支持这些特性时沿用默认配置
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The string is encoded as UTF-8 before parsing. Any parse or encoding exception
            // leaves doc null, which yields "".
            doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (doc == null) {
            return "";
        } else {
            NodeList nodes = doc.getElementsByTagName(elementName);

            for(int i = 0; i < nodes.getLength(); ++i) {
                Node elem = nodes.item(i);
                NodeList children = elem.getChildNodes();
                if (children.getLength() != 0) {
                    return children.item(0).getNodeValue();
                }
            }

            return "";
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacByMac(String mac) {
        BufferedReader reader = null;

        try {
            if (mac == null) {
                return null;
            }

            while(true) {
                reader = new BufferedReader(new FileReader("/proc/net/arp"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Splits on runs of spaces. Column 0 is the IP address, column 3 the hardware
                    // address and column 5 the device name.
                    String[] tempStr = line.split(" +");
                    if (tempStr == null || tempStr.length < 4 || !tempStr[3].contains(mac) || !tempStr[5].startsWith("p2p0") && !tempStr[5].startsWith("p2p-")) {
                        continue;
                    }

                    return tempStr[0];
                }

                reader.close();
                // 未找到时截短地址后重新查找
                mac = mac.length() == 17 ? mac.substring(2, mac.length()) : mac.substring(0, mac.length() - 3);
                if (mac.length() < 5) {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
