/*
 * Writes a nested map with both XML writers and reads each result back. It checks the root element
 * each writer emits and that getXmlMap returns nested maps with lowercased keys.
 */
package cn.com.sylarix.cas.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class XmlUtilityTest {

	@Test
	public void createdXmlReadsBackAsNestedMapsWithLowerCasedKeys() throws Exception {
		HashMap insured = new HashMap();
		insured.put("SerialNo", "3333");
		HashMap map = new HashMap();
		map.put("insured", insured);
		map.put("Aa", "dddd");
		// "SerialNo" becomes "serialno" and "Aa" becomes "aa". Map equality compares contents, so
		// a HashMap result can equal these Map.of values.
		Map expected = Map.of("insured", Map.of("serialno", "3333"), "aa", "dddd");

		String sysnet = XmlUtility.createXml(map);
		// The XML is the assertion message, so a failure shows the whole document.
		assertTrue(sysnet, sysnet.contains("<SYSNET xmlns:xsi="));
		assertEquals(expected, XmlUtility.getXmlMap(sysnet));
		String packet = XmlUtility.createXmlForPacket(map);
		assertTrue(packet, packet.contains("<PACKET type=\"RESPONSE\" version=\"1.0\">"));
		assertEquals(expected, XmlUtility.getXmlMap(packet));
	}
}
