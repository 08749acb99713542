/*
 * Keeps the XmlFragmentEntry objects for one conversion, loads each one from the zip entry whose
 * name matches it, and merges them into the root entry's text.
 */
package com.teldemex.html;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;

import org.apache.regexp.RE;

class XmlFragmentList extends ArrayList {

    /**
     * True only when every entry has a buffer; an empty list counts as finished.
     */
    public boolean isFinishedLoading() {
        Iterator it = iterator(); 
        while (it.hasNext()) { 
            XmlFragmentEntry entry = (XmlFragmentEntry)it.next();
            if(!entry.isLoaded()) {
                return false;    
            } 
        } 
        return true;    
    }

    public void load(ZipEntry entry, InputStreamReader reader) throws Exception {
        // Names match case-insensitively, and zip entries with no matching fragment are left
        // unread.
        XmlFragmentEntry frag = find(entry.getName());
        if(frag != null) {
            frag.load(reader);
        }
    }

    public XmlFragmentEntry find(String name) { 
        XmlFragmentEntry entry = null;
        Iterator it = iterator(); 
        while (it.hasNext()) { 
            XmlFragmentEntry next = (XmlFragmentEntry)it.next();
            if(next.getName().equalsIgnoreCase(name)) {
                entry = next;
                break;
            }
        } 
        return entry;
    }

    public XmlFragmentEntry findRoot() {
        Iterator it = iterator(); 
        while (it.hasNext()) { 
            XmlFragmentEntry next = (XmlFragmentEntry)it.next();
            if(next.getParentInsertionPoint() == null) {
                return next;
            }
        } 
        return null;
    }

    /**
     * Uses the first entry without an insertion point as the root, whose buffer must already be
     * loaded; other loaded entries are spliced in list order, and unloaded ones are skipped.
     */
    public String merge() throws Exception {
        XmlFragmentEntry root = findRoot();
        if(root == null) {
            throw new Exception("No root xml fragment defined");    
        }
        Iterator it = iterator(); 
        while (it.hasNext()) { 
            XmlFragmentEntry next = (XmlFragmentEntry)it.next();
            if(next.getParentInsertionPoint() != null && next.isLoaded()) {
                insertFragIntoRoot(root, next); 
            }
        } 
        return root.getBuffer().toString();
    }

    private void insertFragIntoRoot(XmlFragmentEntry root, XmlFragmentEntry frag) throws Exception { 
        RE insertion = new RE(frag.getParentInsertionPoint());
        if(insertion.match(root.getBuffer().toString())) {
            // Inserts right after the first match: the root '<w:document a>B' matches up to index
            // 14 and becomes '<w:document a><w:styles/>B'. If there is no match, the fragment is
            // dropped.
            int insertIndex = insertion.getParenEnd(0); 
            root.getBuffer().insert(insertIndex, frag.getBuffer().toString());     
        }
    }
}
