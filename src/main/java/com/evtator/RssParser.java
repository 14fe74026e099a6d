/*
 * Parses an RSS feed straight from a URL with a SAX parser driven by RssHandler and returns the
 * handler's items. Network and parse errors reach the caller as the declared exceptions.
 */
package com.evtator;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class RssParser {
	private String url;

	public RssParser(String url) {
		this.url = url;
	}


	/**
	 * Blocks for the whole download and parse, and builds a new factory and handler on each call,
	 * so each call returns a fresh list.
	 */
	public List<FeedItem> fetchItems() throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities from the feed
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		RssHandler handler = new RssHandler();
		parser.parse(url, handler); // Parses URL directly

		return handler.getItems();
	}
}
