/*
 * Reads a plist XML stream into nested Java objects: dict becomes a LinkedHashMap that keeps key
 * order, array becomes an ArrayList, and scalar tags become Integer, String, Boolean, byte[], Date
 * or Float. A stack holds the open containers, and each new value is added to the one on top,
 * under the last key read when that container is a map. The constructor parses at once, and
 * getRoot then returns the first dict or array opened. Any exception is logged and swallowed,
 * leaving whatever was built so far.
 */
package com.selderex.mobibac2.parser;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class allows to parse XML file in plist format like iOS app
 */
public class PListParser {
    /**
     * Set once a plist start tag is seen; any other start tag before it aborts the parse.
     */
    private Boolean isValidPList = false;
    private Stack<Object> stack = null;
    private Object root = null;
    private SimpleDateFormat dateFormat;

    public PListParser(InputStream fileToParse) {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Z"));

        parse(fileToParse);
    }

    // Getter XML root node
    public Object getRoot() {
        // Null when no dict or array was opened, for instance when parsing failed first or the
        // plist holds only a scalar.
        return root;
    }

    /**
     * Parses a plist file
     *
     * @param fileToParse input stream of the file which will be parsed
     */
    public void parse(InputStream fileToParse) {
        // Calling parse again builds a new stack but keeps root and isValidPList from before, so
        // getRoot still returns the first parse's root.
        XmlPullParser parser = Xml.newPullParser();

        try {
            // auto-detect the encoding from the stream
            parser.setInput(fileToParse, null);


            // Key tag
            String key = null;

            int eventType = parser.getEventType();
            boolean done = false;

            // Stack initialization
            stack = new Stack<>();

            /*
             * Parsing file
             */
            while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                String name;

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        Log.d("PListParser", "Start of the document");
                        break;

                    case XmlPullParser.START_TAG:
                        name = parser.getName();

                        if (name.equalsIgnoreCase("plist")) {
                            isValidPList = true;
                            break;
                        } else if (!isValidPList) {
                            throw new Exception("File is not a valid PList.");
                        } else if (name.equalsIgnoreCase("dict")) { // Dictionary
                            // The new container is added to its parent before being pushed, so the
                            // parent already holds it while later values fill it in place.
                            Map<String, Object> tmpDict = new LinkedHashMap<>();
                            pushObjectToTopContainer(key, tmpDict);
                            stack.push(tmpDict);
                        } else if (name.equalsIgnoreCase("array")) { // Array
                            List<Object> tmpArr = new ArrayList<>();
                            pushObjectToTopContainer(key, tmpArr);
                            stack.push(tmpArr);
                        } else if (name.equalsIgnoreCase("key")) {
                            // Get the element and store it temporary because
                            // the value is stored in the next tag
                            key = parser.nextText();
                        } else if (name.equalsIgnoreCase("integer")) {
                            // Text that is not a whole number within int range, including text
                            // with surrounding spaces, throws and ends the whole parse; real trims
                            // first.
                            pushObjectToTopContainer(key, Integer.valueOf(parser.nextText()));
                        } else if (name.equalsIgnoreCase("string")) {
                            pushObjectToTopContainer(key, parser.nextText());
                        } else if (name.equalsIgnoreCase("false")) {
                            pushObjectToTopContainer(key, false);
                        } else if (name.equalsIgnoreCase("true")) {
                            pushObjectToTopContainer(key, true);
                        } else if (name.equalsIgnoreCase("data")) {
                            byte[] data = parser.nextText().getBytes();
                            pushObjectToTopContainer(key, data);
                        } else if (name.equalsIgnoreCase("date")) {
                            // The text must start with the yyyy-MM-dd'T'HH:mm:ss'Z' pattern, or a
                            // ParseException ends the parse.
                            Date dt = dateFormat.parse(parser.nextText());
                            pushObjectToTopContainer(key, dt);
                        } else if (name.equalsIgnoreCase("real")) {
                            Float val = Float.parseFloat(parser.nextText().trim());
                            pushObjectToTopContainer(key, val);
                        } else {
                            throw new Exception("Invalid type of tag in PList : " + name);
                        }

                        // Set root of XML
                        if (root == null) {
                            // Reached after every start tag except plist. If the first tag inside
                            // plist is a scalar or a key, the stack is still empty, so peek throws
                            // EmptyStackException and the parse ends with root null.
                            root = stack.peek();
                        }
                        break;

                    // Scalar and key end tags never reach this case, because nextText leaves the
                    // parser on them and the next() at the end of the loop steps past them.
                    case XmlPullParser.END_TAG:
                        name = parser.getName();

                        if (name.equalsIgnoreCase("dict") || name.equalsIgnoreCase("array")) {
                            // The guard keeps a stray closing tag from throwing on an empty stack.
                            if (!stack.empty())
                                stack.pop();
                        } else if (name.equalsIgnoreCase("plist")) {
                            done = true;
                        }
                        break;
                }

                // Next tag
                eventType = parser.next();
            } // end while
        } catch (Exception e) {
            Log.e("PListParser", "An exception has occurred : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private void pushObjectToTopContainer(String key, Object object) {
        if (!stack.empty()) {
            // Get the top container
            Object topContainer = stack.peek();

            if (topContainer != null) {
                // Find type of array list to make distinction of objects types
                if (topContainer instanceof ArrayList) {
                    List<Object> array = (ArrayList<Object>) topContainer;
                    array.add(object);
                } else if (topContainer instanceof LinkedHashMap) {
                    Map<String, Object> dict = (LinkedHashMap<String, Object>) topContainer;
                    // key is never reset, so a dict value without its own key tag is stored under
                    // the last key read and replaces any entry there; inside arrays the stale key
                    // is simply ignored.
                    dict.put(key, object);
                }
            }
        }
    }
}
