/*
 * Converts the XML in a single pass of the platform pull parser. Each start tag pushes an Element
 * that holds its attributes, and text events append to the Element on top of the stack. Each end
 * tag pops that Element, turns it into a value and accumulates it into its parent's object, or
 * into the root at the outermost level. Parser and I/O errors become the unchecked JSONException.
 */
package com.prinorix.helpers.json;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Converts XML text, such as a VAST response, into a {@link JSONObject}.
 * <ul>
 * <li>Each element becomes a key of its parent; repeated elements become a {@link JSONArray}.</li>
 * <li>An element with only text becomes that text, and an empty one becomes "".</li>
 * <li>Attributes become keys of the element's object, and its text, CDATA included, goes under
 * "content".</li>
 * </ul>
 * Text is trimmed and all values are kept as strings.
 */
public final class XML {

    private static final String CONTENT = "content";

    private XML() {}

    public static JSONObject toJSONObject(String string) {
        final JSONObject root = new JSONObject();
        final Deque<Element> stack = new ArrayDeque<>();
        try {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed names such as "a:b" stay whole as keys.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(string));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    final Element element = new Element(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.object.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    stack.push(element);
                } else if (event == XmlPullParser.TEXT && !stack.isEmpty()) {
                    stack.peek().text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    final Element element = stack.pop();
                    // A child is stored before its parent ends, so a parent with children has a
                    // non-empty object and becomes an object, not text. An attribute and a child
                    // element with the same name merge into one array.
                    accumulate(stack.isEmpty() ? root : stack.peek().object, element.name, element.toValue());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new JSONException(e);
        }
        return root;
    }

    /**
     * The first value under a name is stored as it is, the second turns it into a two-element
     * array, and later ones are appended. For example, three sibling <Ad> elements give Ad: [a, b,
     * c].
     */
    private static void accumulate(JSONObject parent, String name, Object value) {
        if (!parent.has(name)) {
            parent.put(name, value);
            return;
        }
        final Object existing = parent.get(name);
        if (existing instanceof JSONArray) {
            ((JSONArray) existing).put(value);
        } else {
            parent.put(name, new JSONArray().put(existing).put(value));
        }
    }

    private static final class Element {
        final String name;
        final JSONObject object = new JSONObject();
        final StringBuilder text = new StringBuilder();

        Element(String name) {
            this.name = name;
        }

        /**
         * For example, <a>x</a> gives "x", <a id="1">x</a> gives {"id":"1","content":"x"}, and <a
         * id="1"/> gives {"id":"1"}. Text under CONTENT overwrites an attribute or child that is
         * named content.
         */
        Object toValue() {
            final String content = text.toString().trim();
            if (object.length() == 0) {
                return content;
            }
            if (!content.isEmpty()) {
                object.put(CONTENT, content);
            }
            return object;
        }
    }
}
