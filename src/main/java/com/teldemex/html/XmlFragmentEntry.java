/*
 * Holds one named zip part, an optional regex marking where it goes in the root part, and its text
 * once it has been read; a null buffer means the part is not yet loaded.
 */
package com.teldemex.html;

import java.io.InputStreamReader;

import org.apache.regexp.RE;

class XmlFragmentEntry {

    private String name;
    private String parentInsertionPoint;
    private StringBuffer buff;

    public XmlFragmentEntry(String name) { 
        this(name, null);
    }

    public XmlFragmentEntry(String name, String parentInsertionPoint) { 
        super();
        this.name = name;
        this.parentInsertionPoint = parentInsertionPoint;
    }

    public String getName() { 
        return name;
    }

    public String getParentInsertionPoint() { 
        return parentInsertionPoint;
    }

    public boolean isLoaded() { 
        return (buff != null);    
    }

    public StringBuffer getBuffer() { 
        return buff;    
    } 

    public void setBuffer(StringBuffer buff) { 
        this.buff = buff;    
    } 

    /**
     * Reads until the reader reports the end of the current zip entry, then removes the XML
     * declaration so the text can be embedded inside another element.
     */
    public void load(InputStreamReader reader) throws Exception {
        buff = new StringBuffer();
        char[] chars = new char[1024];
        int numCharsRead = 0;
        while ((numCharsRead = reader.read(chars, 0, chars.length)) > 0) {
            buff.append(chars, 0, numCharsRead);
        }
        stripXmlDeclaration(); 
    }

    private void stripXmlDeclaration() throws Exception { 
        RE declaration = new RE("<\\?xml.*?\\?>");
        if(declaration.match(buff.toString())) {
            // Deletes everything from the start through the end of the first declaration, so
            // '<?xml version="1.0"?><w:styles>' leaves '<w:styles>'.
            buff.delete(0, declaration.getParenEnd(0));
        }
    }
}
