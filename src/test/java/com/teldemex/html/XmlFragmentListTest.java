/*
 * Tests the list that joins XML parts into one text. Entries are loaded from readers, which strips
 * any leading declaration. merge then splices each loaded part into the root text right after the
 * first match of its insertion pattern. Loading from a zip stream matches entry names without
 * regard to case and reports once every listed entry has been read.
 */
package com.teldemex.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class XmlFragmentListTest {

    private static XmlFragmentEntry loaded(String name, String insertionPoint, String text) throws Exception {
        XmlFragmentEntry entry = new XmlFragmentEntry(name, insertionPoint);
        entry.load(new InputStreamReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8"));
        return entry;
    }

    @Test
    public void loadDropsTheDeclarationAndWhatStandsBeforeIt() throws Exception {
        // A byte-order mark and the declaration before the root are both removed, but without a
        // declaration a later "?>" stays in the text.
        assertEquals("<a/>", loaded("a", null, "\uFEFF<?xml version=\"1.0\"?><a/>").getBuffer().toString());
        assertEquals("<b>?></b>", loaded("b", null, "<b>?></b>").getBuffer().toString());
    }

    @Test
    public void mergeInsertsPartsAfterTheFirstMatchLastAddedFirst() throws Exception {
        XmlFragmentList fragments = new XmlFragmentList();
        // The root has no insertion point. Its second unclosed w:document tag shows that only the
        // first match receives insertions.
        fragments.add(loaded("root", null, "<w:document a=\"1\"><w:body/></w:document><w:document>"));
        // The lazy pattern stops at the first '>', so the match is the opening tag with its
        // attribute.
        fragments.add(loaded("first", "<w:document.*?>", "1"));
        fragments.add(loaded("second", "<w:document.*?>", "2"));
        // A pattern that matches nothing adds no text.
        fragments.add(loaded("no match", "<w:header>", "3"));
        // Never loaded, so it adds nothing even though its pattern occurs in the root.
        fragments.add(new XmlFragmentEntry("never loaded", "<w:body/>"));
        // The later-added "2" lands before "1", since each insertion goes directly after the
        // match.
        assertEquals("<w:document a=\"1\">21<w:body/></w:document><w:document>", fragments.merge());
    }

    @Test
    public void mergeWithoutRootThrows() {
        XmlFragmentList fragments = new XmlFragmentList();
        fragments.add(new XmlFragmentEntry("part", "<w:body>"));
        try {
            fragments.merge();
            fail();
        } catch (Exception e) {
            assertEquals("No root xml fragment defined", e.getMessage());
        }
    }

    @Test
    public void loadReadsListedEntriesOfAnyCaseUntilAllAreRead() throws Exception {
        // The upper-case name must still match the listed lower-case name, and other.xml is not
        // listed at all.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(HtmlDocxTest.zip(
            "WORD/Document.XML", "<d>", "word/other.xml", "<o/>", "word/header1.xml", "<h/>")));
        InputStreamReader reader = new InputStreamReader(zip, "UTF-8");
        XmlFragmentList fragments = new XmlFragmentList();
        fragments.add(new XmlFragmentEntry("word/document.xml"));
        fragments.add(new XmlFragmentEntry("word/header1.xml", "<d>"));

        // One reader wraps the zip stream, so each getNextEntry call moves it on to the next
        // entry's data.
        fragments.load(zip.getNextEntry(), reader);
        fragments.load(zip.getNextEntry(), reader);
        assertFalse(fragments.isFinishedLoading());
        // An unlisted entry is skipped, so it cannot be found afterwards.
        assertNull(fragments.find("word/other.xml"));
        fragments.load(zip.getNextEntry(), reader);
        assertTrue(fragments.isFinishedLoading());
        // The one-argument entry serves as root, and the header text is inserted after its "<d>".
        assertEquals("<d><h/>", fragments.merge());
    }
}
