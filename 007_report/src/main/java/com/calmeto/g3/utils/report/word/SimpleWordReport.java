/*
 * Adapts report parameters to SimpleWordEngine: the base class resolves the template path, data
 * and display tools go to the constructor, and the params' context becomes extra template
 * variables. Any failure from process is rethrown as a RuntimeException whose message carries only
 * the exception class and message. exportAsFile always throws.
 */
package com.calmeto.g3.utils.report.word;

import com.calmeto.g3.utils.report.AbstractReport;
import com.calmeto.g3.utils.report.ReportParams;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleWordReport extends AbstractReport {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public void exportAsStream(ReportParams params, OutputStream target) {
		String templatePath = super.getTemplatePath(params);

		SimpleWordEngine wordEngine = new SimpleWordEngine(templatePath,
				target, params.getData(), params.getDisplayTools());
		wordEngine.setExtraData(params.getContext());
		try {
			wordEngine.process();
		} catch (Exception e) {
			throw new RuntimeException("word报表生成失败!具体原因:" + e.getClass() + ";"
					+ e.getMessage());
		}
	}

	@Override
	public String exportAsFile(ReportParams params) {
		throw new RuntimeException("unimplements method!");
	}
}
