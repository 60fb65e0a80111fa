/*
 * Entry point for XML reports. Both export methods validate params; then export builds a
 * FormatDocument from the data, context and display columns, opens the template, and runs the
 * engine from createXMLEngine. Output goes either to a caller-supplied stream or to a newly
 * created file. The duration is logged in whole seconds.
 */
package com.calmeto.g3.utils.report.xml;

import com.calmeto.g3.utils.report.AbstractReport;
import com.calmeto.g3.utils.report.ReportParams;
import com.calmeto.g3.utils.report.utils.StringUtils;
import com.calmeto.g3.utils.report.xml.metadata.FormatDocument;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLReport extends AbstractReport {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public void exportAsStream(ReportParams params, OutputStream target) {
		long start = System.currentTimeMillis();
		checkInputParams(params);
		if (target == null) {
			throw new RuntimeException("report target must be set.");
		}
		export(params, target, null);
		long stop = System.currentTimeMillis();
		// Integer division truncates, so 1500 ms is logged as 1 and any run under a second as 0.
		logger.info("generate xml report takes : {} seconds.", (stop - start)
				/ 1000);
	}

	/**
	 * @param params 报表参数
	 * @return 生成的目标文件路径
	 */
	@Override
	public String exportAsFile(ReportParams params) {
		long start = System.currentTimeMillis();
		checkInputParams(params);
		// When params has no file name, the class's targetFileName is written into params, so the
		// call changes the caller's params.
		if (StringUtils.isEmpty(params.getTargetFileName())) {
			if (StringUtils.isEmpty(super.targetFileName)) {
				throw new RuntimeException(
						"report target file name must be set.");
			} else {
				params.setTargetFileName(super.targetFileName);
			}
		}

		String targetName = generateTargetFileName(params);
		export(params, null, targetName);
		long stop = System.currentTimeMillis();
		logger.info("generate xml report takes : {} seconds.", (stop - start)
				/ 1000);
		return targetName;
	}

	private void export(ReportParams params, OutputStream target,
			String targetFileName) {
		FormatDocument formatDocument = new FormatDocument();
		initFormatDocument(params, formatDocument);

		InputStream template = null;
		// A template name takes precedence; only when it is empty is the stream from
		// params.getTemplate used.
		if (StringUtils.isEmpty(params.getTemplateName())) {
			template = params.getTemplate();
		} else {
			template = loadTemplateFile(params);
		}

		OutputStream targetFile = null;
		// exportAsStream passes a stream and a null file name, and exportAsFile does the reverse,
		// so exactly one output is chosen.
		if (target != null) {
			targetFile = target;
		} else {
			try {
				targetFile = new BufferedOutputStream(new FileOutputStream(
						targetFileName));
			} catch (FileNotFoundException e) {
				throw new RuntimeException("create target file failed.", e);
			}
		}

		XMLEngine engine = createXMLEngine(template, targetFile, formatDocument);
		try {
			// Engine failures are logged and rethrown, so exportAsFile returns no path.
			engine.process();
		} catch (Exception e) {
			logger.error("generate csv report {} failed.",
					params.getTargetFileName(), e);
			throw new RuntimeException("generate xml report failed.", e);
		} finally {
			// only the file opened here is closed; closing the buffered stream also flushes any
			// bytes still in the buffer.
			closeTargetFile(target, targetFile, targetFileName);
		}
	}

	private void initFormatDocument(ReportParams params,
			FormatDocument formatDocument) {
		formatDocument.setData(params.getData());
		formatDocument.setContext(params.getContext());
		Integer[] userDefineCols = params.getDisplayCols();
		// When params gives no display columns, the columns from getDefineCols are used.
		if (userDefineCols == null) {
			formatDocument.setDisplayCols(getDefineCols());
		} else {
			formatDocument.setDisplayCols(userDefineCols);
		}
	}

	/**
	 * 提供给子类复写
	 * 
	 * @param template
	 * @param targetFile
	 * @param formatDocument
	 * @return
	 */
	protected XMLEngine createXMLEngine(InputStream template,
			OutputStream targetFile, FormatDocument formatDocument) {
		return new XMLEngine(template, targetFile, formatDocument);
	}
}
