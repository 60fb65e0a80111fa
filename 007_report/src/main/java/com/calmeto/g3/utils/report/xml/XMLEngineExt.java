/*
 * A variant of XMLEngine whose template is a sample of the output itself. The root and any wrapper
 * elements above the row element are replayed around the data, and the row element's name becomes
 * the tag for each item. Each column element's tag name is its title, and its trimmed text is its
 * value expression. Parsing stores these names and each element's escaped attributes in a private
 * map that the overridden write hooks read, so processTemplate must run before any writing.
 * Columns are numbered by position under the row, starting at 0.
 */
package com.calmeto.g3.utils.report.xml;

import com.calmeto.g3.utils.report.utils.Constants;
import com.calmeto.g3.utils.report.utils.StringUtils;
import com.calmeto.g3.utils.report.xml.metadata.FormatDocument;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XMLEngineExt extends XMLEngine {
	
	/**
	 * Keys: "_ROOT_" holds the wrapper tag names, outermost first; "_ROW_" holds the row tag;
	 * "_ATTR_"+tag holds that tag's rendered attributes. Attributes are keyed by tag name only, so
	 * two elements with the same name share one entry, and the last one parsed wins.
	 */
	private Map<String, Object> context = new HashMap<String, Object>();

	public XMLEngineExt(InputStream template, OutputStream target,
			FormatDocument formatDocument) {
		super(template, target, formatDocument);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void processTemplate(){
		SAXReader reader = new SAXReader();
		try {
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = reader.read(this.template);
			Element root = document.getRootElement();
			context.put("_ENCODING_", document.getXMLEncoding());
			List<String> tagsBeforeRow = new ArrayList<String>();
			tagsBeforeRow.add(root.getName()); //根节点一定存在
			context.put("_ROOT_", tagsBeforeRow);
			List<Element> children = root.elements();
			// The root must have exactly one element child; otherwise the report stops with an
			// error.
			if( (children == null) || (children.size() != 1)){
				throw new IllegalArgumentException("模板格式不正确，根节点之下只能有一个行节点");
			}
			
			// Trace for <list><item><name>x</name></item></list>: the descent adds "item" to give
			// [list, item] and returns item, because its first child name has text. The remove
			// then leaves [list] as the wrapper tags around the rows.
			Element row = findRowTag(root,tagsBeforeRow);
			tagsBeforeRow.remove(row.getName());
			parseRowNode(row);
		} catch (Exception e1) {
			throw new RuntimeException("parse xml template failed.", e1);
		}
	}
	
	/**
	 * 定位行元素
	 * @param element
	 * @param tagsBeforeRow 
	 */
	@SuppressWarnings("unchecked")
	private Element findRowTag(Element element, List<String> tagsBeforeRow){
		// An element with no element children means the template has no row, so parsing stops with
		// IllegalArgumentException.
		List<Element> children = element.elements();
		if( (children == null) || (children.size() < 1) ){
			throw new IllegalArgumentException("模板格式不正确，必须有一个行节点");
		}
		
		Element firstChild = children.get(0);
		List<Element> grandchildren = firstChild.elements();
		//第一个孩子存在孙子节点，则任务这是一个虚拟的行元素的容器
		if( (grandchildren != null) && (StringUtils.isEmpty(firstChild.getTextTrim())) ){
			handleAttr(element);
			tagsBeforeRow.add(firstChild.getName());
			return findRowTag(firstChild,tagsBeforeRow);
		}
		// if i cannot found the father, the original element will be return.
		return element;
	}
	
	@SuppressWarnings("unchecked")
	private void parseRowNode(Element rowNode) {
		context.put("_ROW_", rowNode.getName());
		handleAttr(rowNode);
		List<Element> children = rowNode.elements();
		if( (children == null) || (children.size() < 1) ){
			throw new IllegalArgumentException("模板格式不正确，必须存在列节点");
		}
		
		// Positions count only element children, so the first column element gets 0 even if text
		// precedes it.
		int i = 0;
		for(Element element : children){
			parseColNode(element,i++);
		}
	}

	private void parseColNode(Element colNode, int index) {
		colNode.attributeValue("index",String.valueOf(index));
		// For example, <price>unitPrice</price> as the second child registers title "price" and
		// expression "unitPrice" under 1.
		String name = colNode.getName();
		this.formatDocument.addTitle(index, name);
		handleAttr(colNode);
		String value = colNode.getTextTrim();
		this.formatDocument.addExpression(index, value);
	}
	
	@SuppressWarnings("unchecked")
	private void handleAttr(Element element){
		if(element.attributeCount() > 0){
			StringBuilder attrSb = new StringBuilder();
			List<Attribute> attrs = element.attributes();
			for(Attribute attr : attrs){
				// Each attribute is rendered with a leading space and an escaped value, so
				// type="a&b" becomes ` type="a&amp;b"`, ready to append after a tag name.
				attrSb.append(Constants.SPACE).append(attr.getName()).append("=\"").append(escape(attr.getValue())).append("\"");
			}
			context.put("_ATTR_"+element.getName(), attrSb.toString());
		}
	}
	
	@Override
	protected void writeDocType() throws Exception {
		// Always declares UTF-8 to match the bytes written, whatever encoding the template
		// declared.
		StringBuffer docType = new StringBuffer();
		docType.append("<?xml version=").append('"').append("1.0").append('"')
				.append(" encoding=").append('"').append("UTF-8")
				.append('"').append("?>").append(Constants.LINE_BREAK);
		target.write(docType.toString().getBytes("UTF-8"));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void writeRootStart() throws Exception {
		StringBuffer rootStart = new StringBuffer();
		List<String> tagsBeforeRow = (List<String>) context.get("_ROOT_");
		// Opens the wrappers outermost first, each with its saved attributes and on its own line;
		// for example, [list] with a root version="1" attribute gives <list version="1">.
		for(String tag : tagsBeforeRow){
			rootStart.append("<").append(tag);
			if(context.get("_ATTR_"+tag) != null){
				rootStart.append(context.get("_ATTR_"+tag));
			}
			rootStart.append(">");
			rootStart.append(Constants.LINE_BREAK);
		}
		target.write(rootStart.toString().getBytes("UTF-8"));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void writeRootEnd() throws Exception {
		StringBuffer rootEnd = new StringBuffer();
		List<String> tagsBeforeRow = (List<String>) context.get("_ROOT_");
		// Closes in reverse order so the nesting balances; for example, [report, list] gives
		// </list> then </report>.
		for(int i = tagsBeforeRow.size() - 1; i >= 0; i--){
			rootEnd.append("</").append(tagsBeforeRow.get(i)).append(">").append(Constants.LINE_BREAK);
		}
		target.write(rootEnd.toString().getBytes("UTF-8"));
	}

	@Override
	protected void writeRowStart(String rowIndex) throws Exception {
		StringBuffer rowStart = new StringBuffer();
		String name = (String) context.get("_ROW_");
		// The index attribute from the base format comes first, followed by the template row's own
		// attributes.
		rowStart.append(Constants.TAB).append("<").append(name)
				.append(Constants.SPACE).append(Constants.ITERATE_INDEX)
				.append("=").append('"').append(rowIndex).append('"');
		if(context.get("_ATTR_"+name) != null){
			rowStart.append(context.get("_ATTR_"+name));
		}
		rowStart.append(">")
				.append(Constants.LINE_BREAK);
		target.write(rowStart.toString().getBytes("UTF-8"));
	}

	@Override
	protected void writeRowEnd() throws Exception {
		StringBuffer rowEnd = new StringBuffer();
		rowEnd.append(Constants.TAB).append("</").append(context.get("_ROW_")).append(">")
				.append(Constants.LINE_BREAK);
		target.write(rowEnd.toString().getBytes("UTF-8"));
	}

	@Override
	protected void writeCol(String name, String value) throws Exception {
		StringBuffer col = new StringBuffer();
		col.append(Constants.TAB)
				.append(Constants.TAB);
		// Each column becomes an element with escaped text content, and the attributes the
		// template gave that column tag are repeated on every row.
		col.append("<").append(name);
		if(context.get("_ATTR_"+name) != null){
			col.append(context.get("_ATTR_"+name));
		}
		col.append(">");
		col.append(escape(value));
		col.append("</").append(name).append(">");
		col.append(Constants.LINE_BREAK);
		target.write(col.toString().getBytes("UTF-8"));
	}
}
