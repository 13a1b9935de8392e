package com.melberen.helpout.jewels.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Rules for reading the server's answers on plain XML: entries missing from CommManager's lists,
 * News without id. The full answers go through ServerJobsTest.
 */
public class ServerParsingTest {

	private final CommManager cm = new CommManager();

	private static Document xml(String s) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(s)));
	}

	@Test
	public void listsWithFewerEntries() throws Exception {
		// an empty link gives the 3-entry form, a missing one ends the reading
		assertEquals(Arrays.asList("1", "Hi", "T"), cm.parseMessages(null, xml("<m><code>1</code><text>Hi</text><link/><title>T</title></m>")));
		assertEquals(Arrays.asList("1", "Hi"), cm.parseMessages(null, xml("<m><code>1</code><text>Hi</text><title>T</title></m>")));
		// the code must be the root's first node
		assertEquals(0, cm.parseMessages(null, xml("<m> <code>1</code><text>Hi</text></m>")).size());
		// cross-marketing without icon
		assertEquals(Arrays.asList("7", "Try", "http://g", "G"), cm.parseCrossMarketing(null, xml("<c><code>7</code><text>Try</text><link>http://g</link><title>G</title></c>")));
	}

	@Test
	public void newsWithoutIdIsRejected() throws Exception {
		assertNull(News.newInstance(xml("<news><titolo>T</titolo><data>2024-01-15</data></news>").getDocumentElement()));
	}
}
