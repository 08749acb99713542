/*
 * Tests the command-line conversion from end to end. Each test builds a small .docx archive in
 * memory from XML part texts, writes it into a JUnit temporary folder, and runs HtmlDocx.main with
 * an input path and an output path. One test checks the exact HTML produced from the merged
 * document, header, footer, style and numbering parts. The other feeds broken archives and checks
 * that no file in the folder is left open after the failure.
 */
package com.teldemex.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlDocxTest {

    /**
     * Namespace attribute appended to each part's root element, so the w: prefixes in the part
     * texts resolve.
     */
    static final String W = " xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";
    /**
     * XML declaration ending in CRLF, put before the well-formed parts; the truncated case repeats
     * it only to pad the entry.
     */
    static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A zip archive of the given names and texts, in that order.
     */
    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Arguments alternate between entry name and entry text, so an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        // Closing writes the central directory; without it the returned bytes would not form a
        // readable archive.
        zip.close();
        return bytes.toByteArray();
    }

    private static String paragraph(String properties, String text) {
        return "<w:p><w:pPr>" + properties + "</w:pPr><w:r><w:t>" + text + "</w:t></w:r></w:p>";
    }

    private static String item(String numId, String text) {
        return paragraph("<w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"" + numId + "\"/></w:numPr>", text);
    }

    /**
     * Emits both the abstract definition and a num whose numId equals the abstract id, so
     * item("1", ...) resolves to level 0 of abstractNum("1"), for example bullet.
     */
    private static String abstractNum(String id, String format) {
        return "<w:abstractNum w:abstractNumId=\"" + id + "\"><w:lvl w:ilvl=\"0\"><w:numFmt w:val=\"" + format
            + "\"/></w:lvl></w:abstractNum><w:num w:numId=\"" + id + "\"><w:abstractNumId w:val=\"" + id + "\"/></w:num>";
    }

    @Test
    public void convertsAllMergedPartsToHtml() throws Exception {
        // Covers the styled title, a plain paragraph, two bullet items under numId 1, two decimal
        // items under numId 2, and a table cell whose run holds a break and a PAGE field
        // instruction.
        String body = paragraph("<w:pStyle w:val=\"Title1\"/>", "Title") + paragraph("", "Plain")
            + item("1", "A") + item("1", "B") + item("2", "C") + item("2", "D")
            + "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>one</w:t><w:br/><w:t>two</w:t></w:r>"
            + "<w:r><w:instrText>PAGE</w:instrText></w:r></w:p></w:tc></w:tr></w:tbl><w:sectPr/>";
        File docx = folder.newFile("in.docx");
        Files.write(docx.toPath(), zip(
            "word/document.xml", DECLARATION + "<w:document" + W + "><w:body>" + body + "</w:body></w:document>",
            "word/header1.xml", DECLARATION + "<w:hdr" + W + ">" + paragraph("", "Head") + "</w:hdr>",
            "word/footer1.xml", DECLARATION + "<w:ftr" + W + ">" + paragraph("", "Foot") + "</w:ftr>",
            "word/styles.xml", DECLARATION + "<w:styles" + W
                + "><w:style w:styleId=\"Title1\"><w:name w:val=\"HEADING 2\"/></w:style></w:styles>",
            "word/numbering.xml", DECLARATION + "<w:numbering" + W + ">" + abstractNum("1", "bullet")
                + abstractNum("2", "decimal") + "</w:numbering>"));
        File html = new File(folder.getRoot(), "out.html");

        HtmlDocx.main(new String[] {docx.getPath(), html.getPath()});

        // The header comes first and the footer last. The style named HEADING 2 becomes h2, numIds
        // 1 and 2 become ul and ol, the break becomes br inside the cell paragraph, and the field
        // instruction text is dropped.
        assertEquals("<html><body><p>Head</p><h2>Title</h2><p>Plain</p><ul><li>A</li><li>B</li></ul>"
            + "<ol><li>C</li><li>D</li></ol><p>one<br>two</p><p>Foot</p></body></html>",
            new String(Files.readAllBytes(html.toPath()), "UTF-8").trim());
    }

    private int filesOpenIn(File dir) throws Exception {
        String path = dir.getCanonicalPath();
        int count = 0;
        // Each entry under /proc/self/fd is a link to a file this process holds open, so resolving
        // its canonical path shows whether it lies inside dir; this works only on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            count += fd.getCanonicalPath().startsWith(path) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void failedConversionsLeaveNoFileOpen() throws Exception {
        File malformed = folder.newFile("malformed.docx");
        // No declaration and an unclosed body, so the XML parse has to fail.
        Files.write(malformed.toPath(), zip("word/document.xml", "<w:document" + W + "><w:body>"));
        File truncated = folder.newFile("truncated.docx");
        // Cut to 60 bytes, so the entry's data ends early and the archive has no central
        // directory.
        Files.write(truncated.toPath(), Arrays.copyOf(zip("word/document.xml", DECLARATION + DECLARATION), 60));
        for (File docx : new File[] {malformed, truncated}) {
            try {
                HtmlDocx.main(new String[] {docx.getPath(), new File(folder.getRoot(), "out.html").getPath()});
                // fail() throws AssertionError, which the catch below does not catch, so a
                // conversion that succeeds fails the test.
                fail();
            } catch (Exception e) {
                assertEquals(0, filesOpenIn(folder.getRoot()));
            }
        }
    }
}
