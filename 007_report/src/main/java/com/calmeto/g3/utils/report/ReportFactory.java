/*
 * Static factory methods, each building one report type with its own fresh Configuration switched
 * to classpath template loading.
 */
package com.calmeto.g3.utils.report;

import com.calmeto.g3.utils.report.conf.Configuration;
import com.calmeto.g3.utils.report.csv.CSVReport;
import com.calmeto.g3.utils.report.excel.ExcelReport;
import com.calmeto.g3.utils.report.txt.TxtReport;
import com.calmeto.g3.utils.report.word.SimpleWordReport;
import com.calmeto.g3.utils.report.xml.XMLReport;

public class ReportFactory {

    /**
     * Each call creates a new Configuration, which reloads the default properties file, so the
     * returned reports share no state. Classpath mode means templates resolve through the context
     * class loader unless the params give a directory. Output paths still come from the properties
     * defaults, because no output dir is set here.
     */
    public static Report createDefaultExcelReport() {
        ExcelReport defaultExcelReport = new ExcelReport();
        Configuration configuration = new Configuration();
        configuration.setLoadTemplateFromClasspath(true);
        defaultExcelReport.setConfiguration(configuration);
        return defaultExcelReport;
    }

    public static Report createDefaultCSVReport() {
        CSVReport defaultCSVReport = new CSVReport();
        Configuration configuration = new Configuration();
        configuration.setLoadTemplateFromClasspath(true);
        defaultCSVReport.setConfiguration(configuration);
        return defaultCSVReport;
    }

    public static Report createDefaultXMLReport() {
        XMLReport defaultXMLReport = new XMLReport();
        Configuration configuration = new Configuration();
        configuration.setLoadTemplateFromClasspath(true);
        defaultXMLReport.setConfiguration(configuration);
        return defaultXMLReport;
    }

    public static Report createDefaultTxtReport() {
        TxtReport defaultTxtReport = new TxtReport();
        Configuration configuration = new Configuration();
        configuration.setLoadTemplateFromClasspath(true);
        defaultTxtReport.setConfiguration(configuration);
        return defaultTxtReport;
    }

    public static Report createDefaultWordReport() {
        SimpleWordReport defaultWordReport = new SimpleWordReport();
        Configuration configuration = new Configuration();
        configuration.setLoadTemplateFromClasspath(true);
        defaultWordReport.setConfiguration(configuration);
        return defaultWordReport;
    }

}
