/*
 * Reads a product catalogue from the raw products XML resource into a list of string maps and
 * looks products up by name. loadProducts opens the resource and hands it to parseStream, which
 * positions a namespace-unaware pull parser on the root element and walks it through
 * parseProductList and parseProduct; the stream is closed once parsing ends. Each product map
 * holds only the name, shared_aes_key and public_rsa_key children that were present, and unknown
 * elements are skipped whole. Any failure inside loadProducts yields null instead of an exception,
 * and findProduct passes that null on.
 */
package com.melvelia.splash;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProductParser {
    /**
     * A null namespace makes each require call match on the tag name alone, without checking a
     * namespace.
     */
    private static final String namespace = null;

    /**
     * Returns the first product whose name equals the given one, or null both when none matches
     * and when loading fails. The catalogue is parsed again on every call. The name must be
     * non-null, because equals is called on it.
     */
    public static HashMap<String, String> findProduct(Context context, String name) {
        List<HashMap<String, String>> products = loadProducts(context);
        if (products == null) {
            return null;
        } else {
            for (HashMap<String, String> product : products) {
                if (name.equals(product.get("name"))) {
                    return product;
                }
            }
            return null;
        }
    }

    public static List<HashMap<String, String>> loadProducts(Context context) {
        try {
            return ProductParser.parseStream(context.getResources().openRawResource(
                    R.raw.products));
        } catch (Exception e) {
            return null;
        }
    }

    public static List<HashMap<String, String>> parseStream(InputStream in)
            throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag skips past the XML declaration and whitespace to the root start tag, which
            // parseProductList requires to be products.
            parser.nextTag();
            List<HashMap<String, String>> products = parseProductList(parser);
            return products;
        } finally {
            in.close();
        }
    }

    private static List<HashMap<String, String>> parseProductList(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        List<HashMap<String, String>> products = new ArrayList<HashMap<String, String>>();

        parser.require(XmlPullParser.START_TAG, namespace, "products");
        // Each child start tag is consumed through its matching end tag by parseProduct or
        // skipElement, so the first END_TAG met at this level is the closing products tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("product")) {
                HashMap<String, String> product = parseProduct(parser);
                products.add(product);
            } else {
                skipElement(parser);
            }
        }
        return products;
    }

    private static HashMap<String, String> parseProduct(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "product");

        String name = null;
        String sharedAesKey = null;
        String publicRsaKey = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals("name")) {
                name = readName(parser);
            } else if (tagName.equals("shared_aes_key")) {
                sharedAesKey = readSharedAesKey(parser);
            } else if (tagName.equals("public_rsa_key")) {
                publicRsaKey = readPublicRsaKey(parser);
            } else {
                skipElement(parser);
            }
        }

        // A missing child leaves its key out of the map rather than mapping it to null. A product
        // without a name therefore never matches in findProduct.
        HashMap<String, String> product = new HashMap<String, String>();

        if (name != null) {
            product.put("name", name);
        }

        if (sharedAesKey != null) {
            product.put("shared_aes_key", sharedAesKey);
        }

        if (publicRsaKey != null) {
            product.put("public_rsa_key", publicRsaKey);
        }

        return product;
    }

    private static String readName(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "name");
        String name = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "name");
        return name;
    }

    private static String readSharedAesKey(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "shared_aes_key");
        String sharedAesKey = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "shared_aes_key");
        return sharedAesKey;
    }

    private static String readPublicRsaKey(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "public_rsa_key");
        String publicRsaKey = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "public_rsa_key");
        return publicRsaKey;
    }

    /**
     * For an element with text, returns that text and advances to the end tag. For an empty
     * element such as <name/>, returns the empty string, and next() already sits on the end tag
     * that the caller's require expects.
     */
    private static String readText(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private static void skipElement(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts the open elements, starting from the start tag just seen. For <a><b/></a>,
        // the start of b makes it 2, the end of b makes it 1 and the end of a makes it 0, leaving
        // the parser on the skipped element's end tag.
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
