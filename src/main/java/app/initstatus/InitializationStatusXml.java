/*
 * Converts a StatusMessage to and from an XML string rooted at a result element. The XML holds the
 * API version, the data kind, per-package initialization status with boolean parameters, and dock
 * information. Writing nests ElementWriter callbacks through writeElement, so the Java nesting
 * mirrors the XML tree. Reading walks the same tree with a pull parser, one reader method per
 * element, each starting on its own start tag and ending on its matching end tag. Unknown elements
 * are skipped on read. Both directions catch exceptions, print the stack trace and return an empty
 * string or null instead.
 */
package app.initstatus;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import app.initstatus.model.ApplicationStatus;
import app.initstatus.model.CommandType;
import app.initstatus.model.DockInformation;
import app.initstatus.model.InitializationParameter;
import app.initstatus.model.StatusMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InitializationStatusXml {

    /**
     * A null namespace makes require and getAttributeValue ignore namespaces, which matches the
     * parser being set up with namespace processing off.
     */
    private static final String namespace = null;

    /**
     * Callback that writes what goes between an element's start and end tag. Any attributes must
     * be written first, because XmlSerializer only accepts attributes right after startTag.
     */
    private interface ElementWriter {
        void writeBody(XmlSerializer ser) throws IOException;
    }

    /**
     * Returns the serialized document, beginning with a UTF-8 declaration marked standalone.
     * Optional parts are left out rather than written empty: package statuses, activity name,
     * parameters, dock information and empty attributes. The readers treat a missing element as
     * unset.
     */
    public static String toXml(final StatusMessage status) {
        // A null message yields an empty string, the same value the catch block returns.
        if (status == null) {
            return "";
        }

        final XmlSerializer ser = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            ser.setOutput(writer);
            ser.startDocument("UTF-8", true);

            writeElement(ser, "", "result", new ElementWriter() {
                @Override
                public void writeBody(XmlSerializer ser) throws IOException {
                    writeElement(ser, "", "apiVersion", new ElementWriter() {
                        @Override
                        public void writeBody(XmlSerializer ser) throws IOException {
                            if (TextUtils.isEmpty(status.getApiVersion())) {

                            }
                            ser.text(status.getApiVersion());
                        }
                    });

                    writeElement(ser, "", "apiDataKind", new ElementWriter() {
                        @Override
                        public void writeBody(XmlSerializer ser) throws IOException {
                            // The data kind is written with toString and read back with
                            // CommandType.valueOf, so the two must agree on the text form. A null
                            // data kind throws here and the whole call returns an empty string.
                            ser.text(status.getApiDataKind().toString());
                        }
                    });

                    // With a null list no container element is written at all, so fromXml leaves
                    // the package statuses unset.
                    if (status.getPackageStatuses() != null) {
                        writeElement(ser, "", "packagesInitializationStatus", new ElementWriter() {
                            @Override
                            public void writeBody(XmlSerializer ser) throws IOException {
                                for (final ApplicationStatus packageStatus : status.getPackageStatuses()) {
                                    writeElement(ser, "", "packageInitializationStatus", new ElementWriter() {
                                        @Override
                                        public void writeBody(XmlSerializer ser) throws IOException {
                                            // The id attribute must come before the child elements
                                            // written below, since attributes are only accepted
                                            // right after the start tag.
                                            ser.attribute("", "id", packageStatus.getId());

                                            // Empty or null activity names are left out entirely,
                                            // so on read the activity name stays unset.
                                            if (!TextUtils.isEmpty(packageStatus.getInitializationActivityName())) {
                                                writeElement(ser, "", "initializationActivityName", new ElementWriter() {
                                                    @Override
                                                    public void writeBody(XmlSerializer ser) throws IOException {
                                                        ser.text(packageStatus.getInitializationActivityName());
                                                    }
                                                });
                                            }

                                            writeElement(ser, "", "initializationActivityIntentFlags", new ElementWriter() {
                                                @Override
                                                public void writeBody(XmlSerializer ser) throws IOException {
                                                    // Flags are written in decimal. For example, -1
                                                    // becomes "-1", which Integer.parseInt in readInt
                                                    // turns back into -1.
                                                    ser.text(Integer.toString(packageStatus.getInitializationActivityIntentFlags()));
                                                }
                                            });

                                            writeElement(ser, "", "initializationStatusSupported", new ElementWriter() {
                                                @Override
                                                public void writeBody(XmlSerializer ser) throws IOException {
                                                    ser.text(Boolean.toString(packageStatus.isInitializationStatusSupported()));
                                                }
                                            });

                                            writeElement(ser, "", "autoInitializationSupported", new ElementWriter() {
                                                @Override
                                                public void writeBody(XmlSerializer ser) throws IOException {
                                                    ser.text(Boolean.toString(packageStatus.isAutoInitializationSupported()));
                                                }
                                            });

                                            writeElement(ser, "", "initializationIsRunning", new ElementWriter() {
                                                @Override
                                                public void writeBody(XmlSerializer ser) throws IOException {
                                                    ser.text(Boolean.toString(packageStatus.isInitializationIsRunning()));
                                                }
                                            });

                                            writeElement(ser, "", "initializationIsDone", new ElementWriter() {
                                                @Override
                                                public void writeBody(XmlSerializer ser) throws IOException {
                                                    ser.text(Boolean.toString(packageStatus.isInitializationIsDone()));
                                                }
                                            });

                                            final List<InitializationParameter> parameters = packageStatus.getInitializationParameters();
                                            if (parameters != null) {
                                                writeElement(ser, "", "initializationParameters", new ElementWriter() {
                                                    @Override
                                                    public void writeBody(XmlSerializer ser) throws IOException {
                                                        for (final InitializationParameter initializationParameter : parameters) {
                                                            // Null entries in the list are skipped, so the
                                                            // parsed list can be shorter than the written one.
                                                            if (initializationParameter != null) {
                                                                writeElement(ser, "", "initializationParameter", new ElementWriter() {
                                                                    @Override
                                                                    public void writeBody(XmlSerializer ser) throws IOException {
                                                                        // Attributes are written before the value text, as
                                                                        // the serializer requires. An empty key, caption or
                                                                        // type is omitted and reads back as null from
                                                                        // getAttributeValue.
                                                                        if (!TextUtils.isEmpty(initializationParameter.getKey())) {
                                                                            ser.attribute("", "key", initializationParameter.getKey());
                                                                        }

                                                                        if (!TextUtils.isEmpty(initializationParameter.getCaption())) {
                                                                            ser.attribute("", "caption", initializationParameter.getCaption());
                                                                        }

                                                                        if (!TextUtils.isEmpty(initializationParameter.getType())) {
                                                                            ser.attribute("", "type", initializationParameter.getType());
                                                                        }

                                                                        // A null value leaves the element empty. readText
                                                                        // then returns an empty string, which
                                                                        // Boolean.parseBoolean reads as false.
                                                                        if (initializationParameter.getValue() != null) {
                                                                            ser.text(initializationParameter.getValue().toString());
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }

                    final DockInformation dockInformation = status.getDockInformation();
                    // Dock information is stored only in attributes, with no child elements or
                    // text.
                    if (dockInformation != null) {
                        writeElement(ser, "", "dockInformation", new ElementWriter() {
                            @Override
                            public void writeBody(XmlSerializer ser) throws IOException {
                                final String dockPackageName = dockInformation.getDockPackageName();
                                final String dockActivityName = dockInformation.getDockActivityName();
                                if (!TextUtils.isEmpty(dockPackageName)) {
                                    ser.attribute("", "dockPackageName", dockPackageName);
                                }

                                if (!TextUtils.isEmpty(dockActivityName)) {
                                    ser.attribute("", "dockActivityName", dockActivityName);
                                }
                            }
                        });
                    }

                }
            });

            // endDocument closes any still-open tags and flushes the serializer, so the writer
            // holds the full document only after this call.
            ser.endDocument();

            return writer.toString();
        } catch (Exception e) {
            // Any IOException or runtime error, such as a null value from a getter, is printed and
            // falls through to the empty-string return below.
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Parses text in the form toXml produces and returns the message. It returns null if the input
     * is null, is not well formed, has a root other than result, or fails any conversion such as a
     * non-boolean parameter type.
     */
    public static StatusMessage fromXml(String xml) {

        StatusMessage result = null;

        try {
            final StringReader reader = new StringReader(xml);
            final XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, element names are matched exactly as written, prefix
            // included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            // nextTag moves from the start of the document to the root start tag, which
            // readInitializationStatus then requires to be result.
            parser.nextTag();

            result = readInitializationStatus(parser, "result");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the two dock attributes before advancing, because attribute values are available only
     * while the parser sits on the start tag. Any child elements are skipped.
     */
    private static DockInformation readDockInformation(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        final String dockPackageName = parser.getAttributeValue(namespace, "dockPackageName");
        final String dockActivityName = parser.getAttributeValue(namespace, "dockActivityName");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            skipElement(parser, name);
        }

        parser.require(XmlPullParser.END_TAG, namespace, tag);
        final DockInformation info = new DockInformation();
        info.setDockPackageName(dockPackageName);
        info.setDockActivityName(dockActivityName);
        return info;
    }

    /**
     * Any text other than "true", ignoring case, gives false, and that includes an empty element.
     */
    private static boolean readBoolean(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        final String value = readText(parser, tag);
        return Boolean.parseBoolean(value);
    }

    /**
     * An empty element yields an empty string here, which Integer.parseInt rejects with
     * NumberFormatException, so fromXml then returns null.
     */
    private static int readInt(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        final String value = readText(parser, tag);
        return Integer.parseInt(value);
    }

    /**
     * Reads one package status, taking the id attribute before the loop moves the parser off the
     * start tag. Children may come in any order, and elements not named here are skipped. Fields
     * with no element keep whatever a new ApplicationStatus starts with.
     */
    private static ApplicationStatus readPackageStatus(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {

        final ApplicationStatus result = new ApplicationStatus();

        parser.require(XmlPullParser.START_TAG, namespace, tag);
        result.setId(parser.getAttributeValue(namespace, "id"));

        // Each pass moves to the next event, and text or whitespace between children is ignored.
        // Each child reader, and skipElement, stops on that child's end tag. The next call to next
        // therefore reaches the following sibling or this element's own end tag, which ends the
        // loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("initializationActivityName")) {
                result.setInitializationActivityName(readText(parser, name));
            } else if (name.equals("initializationActivityIntentFlags")) {
                result.setInitializationActivityIntentFlags(readInt(parser, name));
            } else if (name.equals("initializationStatusSupported")) {
                result.setInitializationStatusSupported(readBoolean(parser, name));
            } else if (name.equals("autoInitializationSupported")) {
                result.setAutoInitializationSupported(readBoolean(parser, name));
            } else if (name.equals("initializationIsRunning")) {
                result.setInitializationIsRunning(readBoolean(parser, name));
            } else if (name.equals("initializationIsDone")) {
                result.setInitializationIsDone(readBoolean(parser, name));
            } else if (name.equals("initializationParameters")) {
                result.setInitializationParameters(readInitializationParameters(parser, name));
            } else {
                skipElement(parser, name);
            }
        }

        parser.require(XmlPullParser.END_TAG, namespace, tag);

        return result;
    }

    private static List<ApplicationStatus> readPackageStatuses(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        // Stays null until the first package element is found, so an empty
        // <packagesInitializationStatus/> written for an empty list reads back as null, not an
        // empty list.
        List<ApplicationStatus> result = null;
        parser.require(XmlPullParser.START_TAG, namespace, tag);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("packageInitializationStatus")) {
                final ApplicationStatus status = readPackageStatus(parser, name);
                if (result == null) {
                    result = new ArrayList<ApplicationStatus>();
                }
                result.add(status);
            } else {
                skipElement(parser, name);
            }
        }

        parser.require(XmlPullParser.END_TAG, namespace, tag);

        return result;
    }

    private static List<InitializationParameter> readInitializationParameters(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        List<InitializationParameter> result = null;

        parser.require(XmlPullParser.START_TAG, namespace, tag);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("initializationParameter")) {
                // All three attributes are read before readText, which advances the parser past
                // the start tag, after which they can no longer be read.
                final String key = parser.getAttributeValue(namespace, "key");
                final String caption = parser.getAttributeValue(namespace, "caption");
                final String type = parser.getAttributeValue(namespace, "type");
                final String valueString = readText(parser, name);
                // The list is created lazily, so an initializationParameters element with no
                // parameter children yields null.
                if (result == null) {
                    result = new ArrayList<InitializationParameter>();
                }

                final InitializationParameter initializationParameter = new InitializationParameter();
                initializationParameter.setKey(key);
                initializationParameter.setCaption(caption);
                initializationParameter.setType(type);

                // only boolean parameters are supported
                if ("boolean".equals(type)) {
                    initializationParameter.setValue(Boolean.parseBoolean(valueString));
                } else {
                    // Any other type, including a missing type attribute, throws. fromXml catches
                    // it and returns null for the whole message, not just this parameter.
                    throw new IllegalArgumentException();
                }

                result.add(initializationParameter);
            } else {
                skipElement(parser, name);
            }
        }

        parser.require(XmlPullParser.END_TAG, namespace, tag);

        return result;
    }

    /**
     * Reads the root element's children in any order. apiVersion, apiDataKind, package statuses
     * and dock information are set only when their element appears, and anything else is skipped.
     */
    private static StatusMessage readInitializationStatus(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        final StatusMessage result = new StatusMessage();

        parser.require(XmlPullParser.START_TAG, namespace, tag);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("apiVersion")) {
                result.setApiVersion(readText(parser, name));
            } else if (name.equals("apiDataKind")) {
                final String apiDataKindString = readText(parser, name);
                // valueOf is given the raw element text, so it must match exactly what toString
                // produced in toXml.
                CommandType apiDataKind = CommandType.valueOf(apiDataKindString);
                result.setApiDataKind(apiDataKind);
            } else if (name.equals("packagesInitializationStatus")) {
                result.setPackageStatuses(readPackageStatuses(parser, name));
            } else if (name.equals("dockInformation")) {
                result.setDockInformation(readDockInformation(parser, name));
            } else {
                skipElement(parser, name);
            }
        }

        parser.require(XmlPullParser.END_TAG, namespace, tag);

        return result;
    }

    /**
     * Returns the element's text and leaves the parser on its end tag. An empty element returns an
     * empty string. An element holding a child element, or text followed by an element, fails the
     * final require.
     */
    private static String readText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, namespace, tag);
        return result;
    }

    /**
     * Consumes an element and everything inside it by counting depth. For <a><b/><c>x</c></a> the
     * depth goes 1, 2, 1, 2, 1, 0, stopping on </a>, so the caller's loop continues with the next
     * sibling.
     */
    private static void skipElement(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    if (depth == 0) {
                        String name = parser.getName();
                    }
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }

        parser.require(XmlPullParser.END_TAG, namespace, tag);
    }

    /**
     * Every element is written through here. Once the body callback returns, the start tag is
     * matched by an end tag with the same name and namespace; the callback decides the attributes,
     * text and nested elements.
     */
    private static void writeElement(XmlSerializer ser, String namespace, String tag, ElementWriter writer) throws IOException {
        ser.startTag(namespace, tag);
        writer.writeBody(ser);
        ser.endTag(namespace, tag);
    }
}
