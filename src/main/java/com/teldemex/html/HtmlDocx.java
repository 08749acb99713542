/*
 * Converts a .docx package into an output file: selected XML parts are pulled out of the zip,
 * spliced into the main document part, and the merged text is run through one XSLT transformation.
 * createMainDocument fills an XmlFragmentList from the zip entries and merges it, and transform
 * parses that string and streams the result to disk.
 */
package com.teldemex.html;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HtmlDocx {

    public HtmlDocx() {
        super();
    }

    /**
     * Expects exactly two arguments, the input .docx path and then the output path; any other
     * count prints the usage line and exits with status 1.
     */
    public static void main(String[] args) throws Exception { 
        if(args.length != 2) {
            System.err.println("Usage: java HtmlDocx [input-file] [output-file]");
            System.exit(1);
        }
        File docxFile = new File(args[0]); 
        String outputFile = args[1];
        String xmlDocument = createMainDocument(docxFile);
        transform(xmlDocument, outputFile);
    }

    private static void transform(String xmlDocument, String outputFile) throws Exception {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        // Turns off external general and parameter entities and the loading of an external DTD, so
        // parsing the merged string fetches nothing from outside it.
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
        Source xmlSource = new SAXSource(xmlReader, new InputSource(new StringReader(xmlDocument)));
        Source xsltSource = new StreamSource("DOCXHTML");
        // Must run before newInstance, because the factory class is read from this system
        // property; the setting applies to the whole JVM.
        System.setProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.xsltc.trax.TransformerFactoryImpl");
        TransformerFactory transFact = TransformerFactory.newInstance();
        // With use-classpath set, XSLTC looks on the classpath for a precompiled translet matching
        // the DOCXHTML source.
        transFact.setAttribute("use-classpath", Boolean.TRUE); 
        Transformer trans = transFact.newTransformer(xsltSource);            
        FileOutputStream writer = new FileOutputStream(outputFile);
        try {
            trans.transform(xmlSource, new StreamResult(writer));
        } finally {
            writer.close();
        }
    }

    private static String createMainDocument(File docxFile) throws Exception { 
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(docxFile));
        InputStreamReader reader = new InputStreamReader(zipInputStream, "UTF-8");
        XmlFragmentList fragments = new XmlFragmentList();
        // The entry without an insertion point is the root. Each other part goes just after the
        // first match of its pattern, in list order, so the three parts that share the document
        // tag end up in the order footer, styles, numbering.
        fragments.add(new XmlFragmentEntry("word/document.xml"));
        fragments.add(new XmlFragmentEntry("word/header1.xml", "<w:body>"));
        fragments.add(new XmlFragmentEntry("word/numbering.xml", "<w:document.*?>"));
        fragments.add(new XmlFragmentEntry("word/styles.xml", "<w:document.*?>"));
        fragments.add(new XmlFragmentEntry("word/footer1.xml", "<w:document.*?>"));

        try {
            while(!fragments.isFinishedLoading()) {
                ZipEntry entry = zipInputStream.getNextEntry();
                if(entry == null) {
                    break;
                }
                fragments.load(entry, reader);
            }
        } finally {
            reader.close();
        }
        return fragments.merge();
    } 
}
