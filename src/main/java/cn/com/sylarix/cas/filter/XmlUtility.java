/*
 * Converts between XML text and nested Maps with dom4j. getXmlMap parses a string with external
 * entities and DTDs disabled, and handleXml flattens the root's children into a map keyed by
 * lower-case element names, recursing into elements that have children. createXml and
 * createXmlForPacket build a document under a SYSNET or PACKET root. addXmlElement writes each map
 * entry there as an upper-case child element, recursing for nested maps.
 */
package cn.com.sylarix.cas.filter;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XmlUtility {
    
    private static Log log = LogFactory.getLog(XmlUtility.class);
    
	/**
	 * 分析请求的XML为Map
	 * @param xmlStr 请求的XML
	 * @return XML对应的Map数据
	 */
	public static Map getXmlMap(String xmlStr) throws Exception{
		Map map = new HashMap();
		
		// 禁止加载外部实体
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = reader.read(new StringReader(xmlStr));
		Element root = document.getRootElement();
		map = handleXml(root,map);
		return map;
	}

	/**
	 * 分析请求的XML为Map
	 * @param rootElement 请求的XML中的根节点
	 * @param map 原始的请求对于的Map数据
	 * @return 已经分析了rootElement的Map数据
	 */
	private static Map  handleXml(Element rootElement,Map map) throws Exception{
		List list = rootElement.elements();
		int n=0;
		// n is each child's position among all its siblings. An element with children whose key is
		// already taken is stored with that position appended, e.g.
		// <R><A><X/></A><B/><A><Y/></A></R> gives keys a, b and a2. Leaf elements with a repeated
		// name overwrite the earlier value.
		for(Iterator itr = list.iterator();itr.hasNext();){
			Element node = (Element)itr.next();
			List subList = node.elements();
			if(subList.size()!=0){
				Map subMap = new HashMap();
				// The recursive call fills subMap in place, so its return value is not needed.
				handleXml(node,subMap);
				if(map.get(node.getName().toLowerCase())!=null){
					map.put(node.getName().toLowerCase()+String.valueOf(n),subMap);
				}else
					map.put(node.getName().toLowerCase(),subMap);
			}else{
				map.put(node.getName().toLowerCase(),node.getText());
			}
			n++;
		}
		return map;
	}
	
	/**
	 * 通过给定的原始数据信息，来产生需要的XML数据
	 * @param map 原始数据信息，key信息为键值，value信息为需要写入XML的信息内容
	 * @return 产生的XML数据
	 */
	public static String createXmlForPacket(HashMap map) throws Exception{
		Document document = DocumentHelper.createDocument();
		Element packetElement = document.addElement("PACKET");
		packetElement.addAttribute("type", "RESPONSE");
		packetElement.addAttribute("version", "1.0");
		getXmlElement(packetElement,map);
		return document.asXML();
	}
	
    /**
     * 通过给定的原始数据信息，来产生需要的XML数据
     * @param map 原始数据信息，key信息为键值，value信息为需要写入XML的信息内容
     * @return 产生的XML数据
     */
    public static String createXml(HashMap map) throws Exception{
        Document document = DocumentHelper.createDocument();
        Element sysnetElement = document.addElement("SYSNET");
        sysnetElement.addAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance" );
        sysnetElement.addAttribute("xmlns:xsd","http://www.w3.org/2001/XMLSchema");
        getXmlElement(sysnetElement,map);
        return document.asXML();
    }
    /**
     * 通过给定的原始数据信息，来产生需要的XML数据
     * @param pElement 跟元素
     * @param map 原始数据信息，map里面对应原始信息的key键值，map对应的是原始内容的value（其中key键值保持大写）
     * @return 根元素
     */
    private static Element getXmlElement(Element pElement,HashMap map) throws Exception{
        return addXmlElement(pElement,map);
        
    }
    /**
     * 通过给定的原始数据信息，来产生需要的XML节点
     */
    private static Element addXmlElement(Element element, Map map) {
        Object obj;
        Element childElement;
        Set keySet = map.keySet();
        try {
            Iterator it = keySet.iterator();
            // Child order follows the map's iteration order, which for a HashMap need not match
            // insertion order.
            while (it.hasNext()) {
                String key = (String) it.next();
                // Keys are upper-cased for element names, so "handxml" becomes <HANDXML>; a null
                // value yields an empty element.
                String nodeName = key.toUpperCase();
                childElement = element.addElement(nodeName);
                obj = map.get(key);
                if (obj == null)
                    obj = "";
                // Recurses when the value's class accepts map, e.g. a HashMap value inside a
                // HashMap; a value of another Map class such as TreeMap is written as text with
                // String.valueOf instead.
                if (obj.getClass().isInstance(map)) {
                    XmlUtility.addXmlElement(childElement, (Map)obj);
                } else {
                    childElement.setText(String.valueOf(obj));
                }
            }
        } catch (Exception e) {
            // A failure, such as a non-String key, is printed and stops the remaining entries,
            // leaving the element partly filled.
            e.printStackTrace();
        }
        return element;
    }

	/**
	 * Builds a two-level sample map and prints the SYSNET XML that createXml makes from it, such
	 * as OBJECTBODY holding INSUREDLIST with SERIALNO and INSUREDTYPE.
	 */
	public static void main(String[] args) throws Exception {
		HashMap res = new HashMap();
		HashMap handxml = new HashMap();
		handxml.put("classic", "1111111");
		handxml.put("queue", "22222");
		handxml.put("status", "1");
		res.put("handxml", handxml);
		
		HashMap obj = new HashMap();
		HashMap insured = new HashMap();
		insured.put("SERIALNO","3333");
		insured.put("INSUREDTYPE", "4444444");
		obj.put("INSUREDList", insured);
		obj.put("aa", "dddddddd");
		res.put("objectbody", obj);
		String docStr  = XmlUtility.createXml(res);
		System.out.println(docStr);
	}

}
