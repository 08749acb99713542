<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the text that HtmlDocx.createMainDocument merges into one plain HTML page. XSLTC compiles
     it into the translet class DOCXHTML that HtmlDocx.transform loads from the classpath. -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"
    exclude-result-prefixes="w">

    <xsl:output method="html" encoding="UTF-8" indent="no"/>

    <xsl:key name="style" match="w:styles/w:style" use="@w:styleId"/>
    <xsl:key name="num" match="w:numbering/w:num" use="@w:numId"/>
    <xsl:key name="abstractNum" match="w:numbering/w:abstractNum" use="@w:abstractNumId"/>

    <!-- header1 is merged at the start of w:body; footer1 ahead of it, so it is placed last here. -->
    <xsl:template match="/">
        <html>
            <body>
                <xsl:apply-templates select="w:document/w:body//w:p"/>
                <xsl:apply-templates select="w:document/w:ftr//w:p"/>
            </body>
        </html>
    </xsl:template>

    <!-- A paragraph whose style is named "heading N" becomes hN; any other becomes p. -->
    <xsl:template match="w:p">
        <xsl:variable name="name" select="translate(key('style', w:pPr/w:pStyle/@w:val)/w:name/@w:val, 'HEADING', 'heading')"/>
        <xsl:variable name="level" select="substring-after($name, 'heading ')"/>
        <xsl:choose>
            <xsl:when test="starts-with($name, 'heading ') and string-length($level) = 1 and contains('123456', $level)">
                <xsl:element name="h{$level}">
                    <xsl:apply-templates select=".//w:t | .//w:br"/>
                </xsl:element>
            </xsl:when>
            <xsl:otherwise>
                <p><xsl:apply-templates select=".//w:t | .//w:br"/></p>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <!-- The first of consecutive numbered paragraphs with the same w:numId opens the list that
         holds them all: ul where its level's w:numFmt is "bullet", else ol. -->
    <xsl:template match="w:p[w:pPr/w:numPr]">
        <xsl:variable name="numId" select="string(w:pPr/w:numPr/w:numId/@w:val)"/>
        <xsl:variable name="previous" select="preceding::w:p[1][count(ancestor::w:ftr) = count(current()/ancestor::w:ftr)]"/>
        <xsl:if test="not($previous/w:pPr/w:numPr/w:numId/@w:val = $numId)">
            <xsl:variable name="ilvl" select="number(concat('0', w:pPr/w:numPr/w:ilvl/@w:val))"/>
            <xsl:variable name="abstractNumId" select="key('num', $numId)/w:abstractNumId/@w:val"/>
            <xsl:choose>
                <xsl:when test="key('abstractNum', $abstractNumId)/w:lvl[@w:ilvl = $ilvl]/w:numFmt/@w:val = 'bullet'">
                    <ul><xsl:apply-templates select="." mode="item"/></ul>
                </xsl:when>
                <xsl:otherwise>
                    <ol><xsl:apply-templates select="." mode="item"/></ol>
                </xsl:otherwise>
            </xsl:choose>
        </xsl:if>
    </xsl:template>

    <!-- Writes this item, then the next paragraph of the same part if it is in the same list. -->
    <xsl:template match="w:p" mode="item">
        <li><xsl:apply-templates select=".//w:t | .//w:br"/></li>
        <xsl:apply-templates mode="item"
            select="following::w:p[1][count(ancestor::w:ftr) = count(current()/ancestor::w:ftr)][w:pPr/w:numPr/w:numId/@w:val = current()/w:pPr/w:numPr/w:numId/@w:val]"/>
    </xsl:template>

    <xsl:template match="w:br">
        <br/>
    </xsl:template>
</xsl:stylesheet>
