/*
 * Runs the same export flow as XMLReport, but with XMLEngineExt, so the template's own element
 * names and nesting shape the output.
 */
package com.calmeto.g3.utils.report.xml;

import com.calmeto.g3.utils.report.xml.metadata.FormatDocument;

import java.io.InputStream;
import java.io.OutputStream;

public class XMLReportExt extends XMLReport {
	
	@Override
	protected XMLEngine createXMLEngine(InputStream template, OutputStream targetFile, FormatDocument formatDocument){
        return new XMLEngineExt(template,targetFile,formatDocument);
    }
}
