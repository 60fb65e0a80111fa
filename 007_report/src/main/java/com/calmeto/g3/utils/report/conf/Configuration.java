/*
 * Holds template and output directory settings, falling back on OS-specific defaults read once
 * from report-default.properties on the classpath. The constructor loads the properties and
 * detects the OS. The directory getters then prefer an explicitly set value and otherwise pick the
 * Windows or Linux key. isTemplateDirSet and isOutputDirSet report only explicit values, which
 * lets callers tell a set directory from a default.
 */
package com.calmeto.g3.utils.report.conf;

import com.calmeto.g3.utils.report.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {
    private static Logger logger = LoggerFactory.getLogger(Configuration.class);
    private static final String REPORT_DEFAULT = "report-default.properties";

    private String templateDir;
    private boolean loadTemplateFromClasspath = false;
    private String outputDir;
    /**
     * Loaded in the constructor and replaceable through setReportDefault; getDefault returns null
     * while it is null.
     */
    private Properties reportDefault;

    /**
     * Computed once at construction, so later changes to os.name have no effect.
     */
    private boolean isWindows;

    public Configuration() {
        logger.debug("start to load report default config file {}.", REPORT_DEFAULT);
        // Uses the loader of this class, not the thread context loader that is used for templates.
        InputStream is = getClass().getClassLoader().getResourceAsStream(
                REPORT_DEFAULT);
        reportDefault = new Properties();
        try {
            reportDefault.load(is);
            is.close();
            logger.debug("report config file {} is loaded successfully.", REPORT_DEFAULT);
        } catch (IOException e) {
            // A read failure is only logged at debug level and leaves the properties empty, so
            // every default lookup then returns null.
            logger.debug("report config file {} is loaded failed.", REPORT_DEFAULT);
        }
        isWindows = isWindows();
    }

    private boolean isWindows() {
        final String osName = System.getProperty("os.name");
        // Matches os.name values such as "Windows 10"; any other prefix is treated as Linux when
        // choosing keys.
        if (osName.startsWith("win") || osName.startsWith("Win")) {
            return true;
        }
        return false;
    }

    public String getDefault(String key) {
        if (reportDefault == null) {
            return null;
        }
        return reportDefault.getProperty(key);
    }

    /**
     * Property keys for the defaults; the directory getters choose between the win and linux
     * forms.
     */
    class Default {
        public static final String LINUX_REPORT_TEMPLATE_DIR = "linux.report.template.dir";
        public static final String WIN_REPORT_TEMPLATE_DIR = "win.report.template.dir";
        public static final String LINUX_REPORT_OUTPUT_DIR = "linux.report.output.dir";
        public static final String WIN_REPORT_OUTPUT_DIR = "win.report.output.dir";
        public static final String REPORT_TEMPLATE_FORMT_ROW = "report.template.format.row";
    }

    public String getTemplateDir() {
        if (StringUtils.isEmpty(templateDir)) {
            if (isWindows) {
                return getDefault(Default.WIN_REPORT_TEMPLATE_DIR);
            } else {
                return getDefault(Default.LINUX_REPORT_TEMPLATE_DIR);
            }
        }
        return templateDir;
    }

    public void setTemplateDir(String templateDir) {
        this.templateDir = templateDir;
    }

    public String getOutputDir() {
        if (StringUtils.isEmpty(outputDir)) {
            if (isWindows) {
                return getDefault(Default.WIN_REPORT_OUTPUT_DIR);
            } else {
                return getDefault(Default.LINUX_REPORT_OUTPUT_DIR);
            }
        } else {
            return outputDir;
        }

    }

    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    public Properties getReportDefault() {
        return reportDefault;
    }

    public void setReportDefault(Properties reportDefault) {
        this.reportDefault = reportDefault;
    }

    /**
     * The key must hold an integer: Integer.valueOf throws NumberFormatException on a missing or
     * non-numeric value.
     */
    public Integer getDefaultFormatRow() {
        return Integer.valueOf(getDefault(Default.REPORT_TEMPLATE_FORMT_ROW));
    }

    public boolean isTemplateDirSet() {
        return templateDir != null && templateDir.length() != 0;
    }

    /**
     * True only for an explicit value; generateTargetFileName uses this to decide whether to
     * insert a slash.
     */
    public boolean isOutputDirSet() {
        return outputDir != null && outputDir.length() != 0;
    }

    public boolean isLoadTemplateFromClasspath() {
        return loadTemplateFromClasspath;
    }

    public void setLoadTemplateFromClasspath(boolean loadTemplateFromClasspath) {
        this.loadTemplateFromClasspath = loadTemplateFromClasspath;
    }
}
