/*
 * Builds a flat XML report in two passes over a shared FormatDocument. processTemplate reads a DOM
 * template whose root holds row elements of column elements, and registers each column's index,
 * title and value expression. writeXML then writes a <data> document with one <row> per data item
 * and one <col> per display column, encoded as UTF-8. process must keep this order because writing
 * reads the titles and expressions that parsing stored. Subclasses replace the parse step and the
 * write hooks to change the layout.
 */
package com.calmeto.g3.utils.report.xml;

import com.calmeto.g3.utils.report.utils.Constants;
import com.calmeto.g3.utils.report.xml.metadata.FormatDocument;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLEngine {

	protected InputStream template;

	protected OutputStream target;

	protected FormatDocument formatDocument;

	public XMLEngine(InputStream template, OutputStream target,
			FormatDocument formatDocument) {
		this.template = template;
		this.target = target;
		this.formatDocument = formatDocument;
	}

	public void process() {
		processTemplate();
		writeXML();
	}

	/**
	 * 解析模板文件
	 */
	protected void processTemplate() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// A parse or number error stops the report, so no output is written from a partly
			// filled document.
			Document document = builder.parse(this.template);
			Element root = document.getDocumentElement();
			NodeList children = root.getChildNodes();
			// Text and comment nodes under the root are skipped, and every row element feeds the
			// same FormatDocument, so rows are not kept apart: only their columns, by index.
			for (int i = 0; i < children.getLength(); i++) {
				Node rowNode = children.item(i);
				if (rowNode instanceof Element)
					parseRowNode((Element) rowNode);
			}
		} catch (Exception e1) {
			throw new RuntimeException("parse xml template failed.", e1);
		}
	}

	private void parseRowNode(Element rowNode) {
		NodeList children = rowNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node colNode = children.item(i);
			if (colNode instanceof Element)
				parseColNode((Element) colNode);
		}
	}

	private void parseColNode(Element colNode) {
		// getAttribute returns "" for a missing attribute, so a column without an index throws
		// NumberFormatException, which processTemplate turns into a RuntimeException. For example,
		// index="2" name="Amount" value="amount" registers title "Amount" and expression "amount"
		// under 2.
		String colIndex = colNode.getAttribute("index");
		Integer index = Integer.valueOf(colIndex);
		String name = colNode.getAttribute("name");
		this.formatDocument.addTitle(index, name);
		String value = colNode.getAttribute("value");
		this.formatDocument.addExpression(index, value);
	}

	/**
	 * 写XML文件
	 */
	protected void writeXML() {
		try {
			writeDocType();
			writeRootStart();
			Collection<?> data = this.formatDocument.getData();
			Iterator<?> rowDataIterator = data.iterator();
			// Row numbers start at 1 and are used both as the row's index attribute and as the row
			// argument to getColValue; the third data item is written as index="3".
			int rowIndex = 1;
			while (rowDataIterator.hasNext()) {
				writeRowStart(String.valueOf(rowIndex));
				Object rowData = rowDataIterator.next();
				// Columns follow the order of getDisplayCols, not their order in the template.
				for (Integer colIndex : this.formatDocument.getDisplayCols()) {
					String name = this.formatDocument.getColName(colIndex);
					String value = this.formatDocument.getColValue(rowIndex,
							colIndex, rowData);
					writeCol(name, value);
				}
				writeRowEnd();
				rowIndex++;
			}
			writeRootEnd();
			// The stream is flushed but not closed; closing it is left to the caller.
			target.flush();
		} catch (Exception e) {
			// Bytes written before a failure stay in target, so a failed write can leave a
			// truncated document.
			throw new RuntimeException("write xml report failed.", e);
		}
	}

	protected void writeDocType() throws Exception {
		StringBuffer docType = new StringBuffer();
		docType.append("<?xml version=").append('"').append("1.0").append('"')
				.append(" encoding=").append('"').append("UTF-8")
				.append('"').append("?>").append(Constants.LINE_BREAK);
		// The declared encoding and the byte encoding are both UTF-8, and they must stay the same
		// for readers to decode the file correctly.
		target.write(docType.toString().getBytes("UTF-8"));
	}

	protected void writeRootStart() throws Exception {
		StringBuffer rootStart = new StringBuffer();
		rootStart.append("<").append("data").append(">")
				.append(Constants.LINE_BREAK);
		target.write(rootStart.toString().getBytes("UTF-8"));
	}

	protected void writeRootEnd() throws Exception {
		StringBuffer rootEnd = new StringBuffer();
		// No trailing line break, so the document ends right after </data>.
		rootEnd.append("</").append("data").append(">");
		target.write(rootEnd.toString().getBytes("UTF-8"));
	}

	protected void writeRowStart(String rowIndex) throws Exception {
		StringBuffer rowStart = new StringBuffer();
		rowStart.append(Constants.TAB).append("<").append("row")
				.append(Constants.SPACE).append(Constants.ITERATE_INDEX)
				.append("=").append('"').append(rowIndex).append('"')
				.append(">").append(Constants.LINE_BREAK);
		target.write(rowStart.toString().getBytes("UTF-8"));
	}

	protected void writeRowEnd() throws Exception {
		StringBuffer rowEnd = new StringBuffer();
		rowEnd.append(Constants.TAB).append("</").append("row").append(">")
				.append(Constants.LINE_BREAK);
		target.write(rowEnd.toString().getBytes("UTF-8"));
	}

	/**
	 * Name and value are both escaped inside double-quoted attributes; a value Tom & "Jerry" is
	 * written as Tom &amp; &quot;Jerry&quot;.
	 */
	protected void writeCol(String name, String value) throws Exception {
		StringBuffer col = new StringBuffer();
		col.append(Constants.TAB)
				.append(Constants.TAB)
				.append("<")
				.append("col")
				.append(Constants.SPACE)
				.append("name")
				.append("=")
				.append('"')
				.append(escape(name))
				.append('"')
				.append(Constants.SPACE)
				.append("value")
				.append("=")
				.append('"')
				.append(escape(value))
				.append('"')
				.append("/>")
				.append(Constants.LINE_BREAK);
		target.write(col.toString().getBytes("UTF-8"));
	}

	/**
	 * Escapes a text for an attribute value or element text; null is written as "null".
	 */
	protected static String escape(String text) {
		// "&" is replaced first; otherwise the "&" inside the "&lt;" produced for "<" would be
		// escaped again, giving "&amp;lt;".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
