package se.branefen.gpsorienteringdemo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * A simple class to write an XML file. Call the constructor,
 * and then the startElement, endElement, and writeElement
 * methods to build your document. This class should not be
 * used for anything except that: It reports only a file that
 * cannot be opened, and does not balance the XML. startElement
 * should be balanced with endElement.
 */

public final class XmlWriter {
    /**
     * Opened by the constructor, which throws if the file cannot be opened.
     */
    private Writer writer;
    private int depth;
    /**
     * Tag names pushed by the start methods and popped by endElement; depth follows its size.
     */
    private Stack openTags;

    /**
     * Constructor for XmlWriter
     * @param file The file to write to.
     * @throws IOException If the file cannot be opened.
     */
    XmlWriter(File file) throws IOException {
        depth = 0;
        openTags = new Stack();

        FileOutputStream stream = new FileOutputStream(file);
        writer = new OutputStreamWriter(stream, "UTF-8");
        // The declaration is written before anything else. Later IOExceptions are swallowed in
        // every method.
        writer.write("<?xml version='1.0' encoding='UTF-8' standalone='no' ?>\n");
    }

    private static String escapeXml(String in) {
        // & is replaced first so the entities added by the later replacements are not escaped
        // again.
        return in.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    /**
     * Write a beginning tag, with no attributes.
     * @param in The name of the tag, the &lt; and &gt; characters will be added by the method.
     */
    public final void startElement(String in) {
        try{
            String indent = "                                                       ";
            // The indent string has a fixed length, so nesting deeper than half its length throws
            // StringIndexOutOfBoundsException.
            writer.write(indent.substring(0, depth * 2));
            writer.write("<" + escapeXml(in) + ">\n");
            depth++;
            openTags.push(in);
        } catch (IOException e) {
        }
    }

    /** Writes a start element, with an attribute. */

    public final void startElementWithAttr(String elem, String attrStr) {
        try{
            String indent = "                                                       ";
            writer.write(indent.substring(0, depth * 2));
            // Name and attributes are escaped together, so &, < and > in attribute values become
            // entities while quotes are kept as given.
            writer.write("<" + escapeXml(elem + " " + attrStr) + ">\n");
            depth++;
            // Only the element name is pushed, so the closing tag carries no attributes.
            openTags.push(elem);
        } catch (IOException e) {
        }
    }

    /** Format: &lt;elem&gt;text&lt;/elem&gt; */
    public final void writeElement(String elem, String text) {
        try{
            String indent = "                                                       ";
            writer.write(indent.substring(0, depth * 2));
            writer.write("<" + escapeXml(elem) + ">" + escapeXml(text) +
                         "</" + escapeXml(elem) + ">\n");
        } catch (IOException e) {
        }
    }

    /** Format: &lt;elem attrStr/&gt; */
    public final void writeEmptyElement(String elem, String attrStr) {
        try{
            String indent = "                                                       ";
            writer.write(indent.substring(0, depth * 2));
            writer.write("<" + escapeXml(elem) + " " + attrStr + "/>\n");
        } catch (IOException e) {
        }
    }

    /**
     * Write a closing tag.
     */
    public final void endElement() {
        try{
            // Called with nothing open, this throws EmptyStackException, which is not caught here.
            if (depth > 0)
                    depth--;
            else
                throw new EmptyStackException();
            String tag = (String)openTags.pop();
            String indent = "                                                       ";
            writer.write(indent.substring(0, depth * 2));
            writer.write("</" + escapeXml(tag) + ">\n");
        } catch (IOException e) {
        }
    }

    /**
     * Writes a text inside a tag
     */
    public final void writeText(String text) {
        try{
            String indent = "                                                       ";
            writer.write(indent.substring(0, depth * 2));
            // The text is written as given, without escaping.
            writer.write(text + "\n");
        } catch (IOException e) {
        }
    }

    /**
     * Flush everything to disc.
     */
    public final void flush() {
        try{
            writer.flush();
        } catch (IOException e) {
        }
    }

    /**
     * Closes the file.
     */
    public final void close() {
        try{
            // Closing the OutputStreamWriter also flushes it.
            writer.close();
        } catch (IOException e) {
        }
    }
}
