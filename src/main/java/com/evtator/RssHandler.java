/*
 * SAX callback that collects RSS items into a list. startElement opens a new FeedItem at each item
 * tag and raises a flag for title, link, pubDate or description. characters appends text to the
 * field whose flag is up, and endElement lowers that flag or adds the finished item to the list.
 * Text in those tags outside any item, such as a channel title, is dropped because currentItem is
 * null there.
 */
package com.evtator;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
	private List<FeedItem> items = new ArrayList<>();
	private FeedItem currentItem;
	private boolean inTitle, inLink, inDescription, inPubDate;


	/**
	 * Returns the list itself, not a copy, and it grows as parsing goes on.
	 */
	public List<FeedItem> getItems() {
		return items;
	}


	@Override
	public void characters(char[] ch, int start, int length) {
		String chunk = new String(ch, start, length);

		// Each flag stays set until its end tag, so every character chunk is appended to the ones
		// before.
		if (inTitle) {
			// If several flags are up, only one field gets the chunk, chosen in the order title,
			// link, pubDate, description.
			if (currentItem != null)
				currentItem.setTitle(currentItem.getTitle() == null ? chunk : currentItem.getTitle() + chunk);

		} else if (inLink) {
			if (currentItem != null) {
				currentItem.setLink(currentItem.getLink() == null ? chunk : currentItem.getLink() + chunk);
			}

		} else if (inPubDate) {
			if (currentItem != null) {
				currentItem.setPubDate(currentItem.getPubDate() == null ? chunk : currentItem.getPubDate() + chunk);
			}

		} else if (inDescription) {
			if (currentItem != null) {
				currentItem.setDescription(currentItem.getDescription() == null ? chunk : currentItem.getDescription() + chunk);
			}
		}
	}


	@Override
	public void endElement(String uri, String localName, String qName) {
		// Matching is on qName, so prefixed names such as media:title are not treated as title.
		if ("item".equals(qName)) {
			items.add(currentItem);
			currentItem = null;
		} else if ("title".equals(qName)) {
			inTitle = false;
		} else if ("link".equals(qName)) {
			inLink = false;
		} else if ("pubDate".equals(qName)) {
			inPubDate = false;
		} else if ("description".equals(qName)) {
			inDescription = false;
		}
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("item".equals(qName)) {
			// A second item start before the end tag replaces the item in progress.
			currentItem = new FeedItem();

		} else if ("title".equals(qName)) {
			inTitle = true;

		} else if ("link".equals(qName)) {
			inLink = true;

		} else if ("pubDate".equals(qName)) {
			inPubDate = true;

        } else if ("description".equals(qName)) {
                inDescription = true;
        }
	}
}
