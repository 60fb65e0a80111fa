/*
 * Copies the model's input stream to the response output stream in fixed-size chunks, after
 * setting the content type, Content-Disposition and caching headers. Model values override the
 * field defaults per request. Both streams are closed whether the copy ends normally or fails.
 */
package com.calmeto.g3.utils.web.emvc.view;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.web.WebRuntimeException;
import com.calmeto.g3.utils.web.emvc.EmvcModel;
import com.calmeto.g3.utils.web.emvc.EmvcView;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * 输出流.
 * @see org.springframework.web.servlet.view.AbstractView
 * @see java.io.InputStream
 * @see java.io.File
 * @see OutputStream
 * @see HttpServletResponse
 * @see FileCopyUtils
 *
 */
public class StreamView implements EmvcView {
	protected String contentType = "text/plain";

	protected String contentDisposition = "inline";

	protected int bufferSize = 1024;

	protected boolean allowCaching = false;

	private String configValue;

	@Override
	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}

	@Override
	public void execute(EmvcModel model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		InputStream inputStream = model.getInputStream();
		ServletOutputStream outputStream = null;

		if (inputStream == null) {
			throw new WebRuntimeException("inputStream must be specified");
		}

		// 解析参数
		String resolvedContentType = getDefaultValue(model.getContentType(), contentType);
		String resolvedContentDisposition = getDefaultValue(model.getContentDisposition(), contentDisposition);
		boolean resolvedAllowCaching = allowCaching;
		// The model's Boolean overrides the default only when non-null, so a model that sets
		// nothing keeps caching disabled.
		if (model.getAllowCaching() != null) {
			resolvedAllowCaching = model.getAllowCaching();
		}

		try {
			if (resolvedContentType != null)
				response.setContentType(resolvedContentType);

			if (resolvedContentDisposition != null)
				response.setHeader("Content-Disposition", resolvedContentDisposition);

			if (!resolvedAllowCaching) {
				response.addHeader("Pragma", "no-cache");
				response.addHeader("Cache-Control", "no-cache");
			}

			outputStream = response.getOutputStream();

			byte[] buffer = new byte[bufferSize];
			int size = 0;

			// read returns -1 at end of stream; each pass writes only the bytes actually read,
			// which may be fewer than bufferSize.
			while (-1 != (size = inputStream.read(buffer))) {
				outputStream.write(buffer, 0, size);
			}

			outputStream.flush();
		} finally {
			// Closing in finally releases the model's stream even when setting headers or the copy
			// throws; closeQuietly ignores null streams and errors on close.
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
		}
	}

	private String getDefaultValue(String value, String defaultValue) {
		if (!CheckUtils.isEmpty(value)) {
			return value;
		} else {
			return defaultValue;
		}
	}
}
