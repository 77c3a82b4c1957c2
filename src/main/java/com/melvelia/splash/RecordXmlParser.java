/*
 * Parses an XML stream whose root element is "data" into a list of maps, one per "record" child,
 * holding float values under "index", "valley", "peak" and "result" for whichever of those tags
 * the record contains. parse sets up the pull parser and moves it to the root tag. readRecords
 * then walks the root's children and hands each record to readRecord, which calls one reader per
 * field; all the readers share readText, and skip consumes any unknown subtree. Each reader starts
 * on its own start tag and ends on the matching end tag, which keeps every loop in step.
 */
package com.melvelia.splash;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RecordXmlParser {
    /**
     * A null namespace in require matches a tag in any namespace.
     */
    private static final String namespace = null;

    public static List<HashMap<String, Float>> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw tag name, so the plain string
            // comparisons below match.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the stream itself.
            parser.setInput(in, null);
            // nextTag skips the prolog and whitespace and stops on the root start tag. It throws
            // if other content comes first.
            parser.nextTag();
            return readRecords(parser);
        } finally {
            // The stream is closed on success and on any exception, so callers must not read from
            // it afterwards.
            in.close();
        }
    }

    private static List<HashMap<String, Float>> readRecords(XmlPullParser parser) throws XmlPullParserException, IOException {
        final List<HashMap<String, Float>> records = new ArrayList<HashMap<String, Float>>();

        parser.require(XmlPullParser.START_TAG, namespace, "data");
        // Nested elements are consumed in full by readRecord or skip, so the first END_TAG reached
        // here is the root's closing tag. Text and whitespace events are passed over by the
        // continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // Collects every record tag; other tags are skipped
            if (name.equals("record")) {
                records.add(readRecord(parser));
            } else {
                skip(parser);
            }
        }
        // If the root has no record children, the list is empty.
        return records;
    }

    // Reads the index, valley, peak and result values of a record. Other tags are skipped.
    private static HashMap<String, Float> readRecord(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "record");
        // A null marks a field that has not been seen yet. If a tag is repeated, its last value
        // wins.
        Float index = null;
        Float valley = null;
        Float peak = null;
        Float result = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("index")) {
                index = readIndex(parser);
            } else if (name.equals("valley")) {
                valley = readValley(parser);
            } else if (name.equals("peak")) {
                peak = readPeak(parser);
            } else if (name.equals("result")) {
                result = readResult(parser);
            } else {
                skip(parser);
            }
        }
        // The map only gets keys for the tags that were present, so a record with no known
        // children gives an empty map.
        HashMap<String, Float> record = new HashMap<String, Float>();
        if (index != null)
            record.put("index", index);
        if (valley != null)
            record.put("valley", valley);
        if (peak != null)
            record.put("peak", peak);
        if (result != null)
            record.put("result", result);
        return record;
    }

    // Reads the value of an index tag.
    private static Float readIndex(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "index");
        // For "<index>3</index>" this gives 3.0. An empty element gives "", which makes parseFloat
        // throw an unchecked NumberFormatException; non-numeric text does the same.
        Float value = Float.parseFloat(readText(parser));
        parser.require(XmlPullParser.END_TAG, namespace, "index");
        return value;
    }

    // Reads the value of a valley tag.
    private static Float readValley(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "valley");
        Float value = Float.parseFloat(readText(parser));
        parser.require(XmlPullParser.END_TAG, namespace, "valley");
        return value;
    }

    // Reads the value of a peak tag.
    private static Float readPeak(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "peak");
        Float value = Float.parseFloat(readText(parser));
        parser.require(XmlPullParser.END_TAG, namespace, "peak");
        return value;
    }

    // Reads the value of a result tag.
    private static Float readResult(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "result");
        Float value = Float.parseFloat(readText(parser));
        parser.require(XmlPullParser.END_TAG, namespace, "result");
        return value;
    }

    // Returns the text content of the current tag, or an empty string if it has none.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element the next event is already the END_TAG, so the parser is left on it.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Moves from the text to the closing tag. It throws if an element follows the text.
            parser.nextTag();
        }
        return result;
    }

    // Skips the current tag together with all of its nested tags.
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts the elements still open. For <a><b/></a> it goes 2 at b's start, 1 at b's
        // end and 0 at a's end, which stops the loop on a's closing tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

}
