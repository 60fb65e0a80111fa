/*
 * Contract for exporting a report either into a stream the caller supplies or into a file whose
 * path is returned.
 */
package com.calmeto.g3.utils.report;

import java.io.OutputStream;

public interface Report {
    public void exportAsStream(ReportParams params, OutputStream outputStream);

    public String exportAsFile(ReportParams params);
}
