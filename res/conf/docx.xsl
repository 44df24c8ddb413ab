<?xml version="1.0" encoding="UTF-8"?>
<!--
  DXII import (DXIIImportAction): turns one document of a capture stack's Export.xml
  (STACK with ATTRIBUTES and PROCESS/DOCUMENT) into a meta document. Every KeyValuePair of the
  stack and then of the document becomes a key (the document's, read last, win), every PAGE Path a document file.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
    <xsl:template match="/STACK">
        <metadocuments>
            <metadocument>
                <xsl:for-each select="PROCESS/DOCUMENT//PAGE">
                    <docfile><xsl:value-of select="@Path"/></docfile>
                </xsl:for-each>
                <xsl:apply-templates select="ATTRIBUTES/KeyValuePair"/>
                <xsl:apply-templates select="PROCESS/DOCUMENT//KeyValuePair"/>
            </metadocument>
        </metadocuments>
    </xsl:template>
    <xsl:template match="KeyValuePair">
        <key name="{@Key}"><xsl:value-of select="@Value"/></key>
    </xsl:template>
</xsl:stylesheet>
