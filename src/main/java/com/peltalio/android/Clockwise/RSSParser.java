/*
 * Extracts up to a given number of RSS item or Atom entry elements from an XML string.
 * parseInnerXmlByTag stores the count in the static field limit, starts an Android pull parser and
 * hands it to readFeed. readFeed walks the events and passes each matching start tag to
 * RSSItem.processItem or AtomEntry.processEntry. Both readers advance the same parser, so readFeed
 * resumes from wherever they stop. Because limit is static, concurrent calls share one count.
 */
package com.peltalio.android.Clockwise;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RSSParser {
    private static int limit;
    /**
     * The catch covers every Throwable, so neither declared exception ever reaches callers, and
     * the finally block closes the reader on both paths. nextTag skips the prolog to the first
     * start tag, which readFeed then takes as its current event.
     */
    public static ArrayList<XmlElement> parseInnerXmlByTag(String xml, String tag, int n) throws XmlPullParserException, IOException {
        limit = n;
        ArrayList<XmlElement> inners = new ArrayList<XmlElement>();
        StringReader ipReader = new StringReader(xml);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(ipReader);
            parser.nextTag();
            return readFeed(parser, tag);
        } catch (Throwable e) {
            // any parsing failure yields an empty list
            return inners;
        } finally {
            ipReader.close();
        }
    }
    private static ArrayList<XmlElement> readFeed(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        ArrayList<XmlElement> entries = new ArrayList<XmlElement>();
        int eventType = parser.getEventType();
        // Stops at the end of the document or once limit elements are stored; with n = 1 the loop
        // ends right after the first match.
        while (eventType != XmlPullParser.END_DOCUMENT && entries.size() < limit) {
            String name;
            switch(eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase(tag)) {
                        // Names are compared ignoring case, and only the tags item and entry
                        // produce elements; a matching tag with any other name adds nothing.
                        if (tag.equalsIgnoreCase("item")) {
                            RSSItem item = RSSItem.processItem(parser);
                            entries.add(item);
                        } else if (tag.equalsIgnoreCase("entry")) {
                            AtomEntry entry = AtomEntry.processEntry(parser);
                            entries.add(entry);
                        }
                    }
            }
            // After processItem returns, the parser sits on the closing item tag, so next() moves
            // past it.
            eventType = parser.next();
        }
        return entries;
    }
    /**
     * The private constructor is reachable only inside RSSParser, so RSSItem and AtomEntry are the
     * only subclasses.
     */
    public static abstract class XmlElement {
        private XmlElement() {
        }
    }
    public static class RSSItem extends XmlElement {
        public String title;
        public String description;
        public RSSItem(String title, String description) {
            this.title = title;
            this.description = description;
        }
        @Override
        public String toString() {
            return "RSSItem{" +
                    "title='" + title + '\'' +
                    ", description='" + description + '\'' +
                    '}';
        }
        /**
         * Starts on the item's start tag and consumes events up to its closing tag; a missing
         * title or description stays an empty string. nextText leaves the parser on the child's
         * end tag, so the following next() continues with the next sibling.
         */
        protected static RSSItem processItem(XmlPullParser parser) throws XmlPullParserException, IOException {
            String title = "";
            String description = "";
            int eventType = parser.getEventType();
            while (!(eventType == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("item"))) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("title")) {
                        title = parser.nextText(); //gets contents
                    } else if (tagName.equalsIgnoreCase("description")) {
                        description = parser.nextText();
                    }
                }
                eventType = parser.next();
            }
            return new RSSItem(title, description);
        }
    }
    public static class AtomEntry extends XmlElement {
        public String title;
        public AtomEntry(String title) {
            this.title = title;
        }
        @Override
        public String toString() {
            return "RSSItem{" +
                    "title='" + title + '\'' +
                    '}';
        }
        /**
         * Returns at the first text event that follows a title start tag, which leaves the parser
         * inside the entry. If no such text appears, it reads up to the closing entry tag and the
         * title stays empty.
         */
        protected static AtomEntry processEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
            String title = "", prevName = "";
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("entry"))) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    prevName = parser.getName();
                } else if (parser.getEventType() == XmlPullParser.TEXT && prevName.equalsIgnoreCase("title")) {
                    title = parser.getText();
                    break;
                }
            }
            return new AtomEntry(title);
        }
    }
}
