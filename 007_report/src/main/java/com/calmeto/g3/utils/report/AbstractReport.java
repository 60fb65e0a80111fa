/*
 * Base for report types that works out, before export, where the template comes from and where the
 * output file goes. A subclass is expected to call checkInputParams first, which may copy the
 * report's default template name into the params. It then calls loadTemplateFile or
 * getTemplatePath, which share one order of precedence: the params' directory, then the configured
 * directory unless classpath loading is on, then the classpath. generateTargetFileName builds a
 * timestamped path under the configured output directory and stores the chosen name in the
 * targetFileName field, so that value carries over between calls on the same instance.
 */
package com.calmeto.g3.utils.report;

import com.calmeto.g3.utils.report.conf.Configuration;
import com.calmeto.g3.utils.report.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.LoggerFactory;

public abstract class AbstractReport implements Report {
    /**
     * Must be set before generateTargetFileName runs, because that method reads it without a null
     * check; the template loaders treat a null configuration as classpath loading.
     */
    protected Configuration configuration;
    /**
     * Comma-separated column indexes such as "1,3,5", parsed by getDefineCols.
     */
    protected String displayCols;
    protected String templateName;
    /**
     * Default output name used when the params give none; generateTargetFileName also overwrites
     * it with the name it picks.
     */
    protected String targetFileName;

    /**
     * Fails fast with a RuntimeException when params or data are null, or when there is no
     * template source at all.
     */
    protected void checkInputParams(ReportParams params) {
        if (params == null) {
            throw new RuntimeException("report params must be set.");
        }
        // Any one of a template stream, a reader or a name counts as a source; only when all three
        // are absent is the report's own templateName copied into params.
        if (params.getTemplate() != null || params.getTemplateReader() != null
                || !StringUtils.isEmpty(params.getTemplateName())) {
            /* do nothing */
        } else if (StringUtils.isEmpty(templateName)) {
            throw new RuntimeException("report template must be set.");
        } else {
            params.setTemplateName(templateName);
        }
        // Checked after the template step, so a call with neither template nor data reports the
        // template error first.
        if (params.getData() == null) {
            throw new RuntimeException("report data must be set.");
        }
    }

    /**
     * Opens the template as a stream that the caller owns and must close; each source that cannot
     * be found throws rather than returning null.
     */
    protected InputStream loadTemplateFile(ReportParams params) {
        InputStream template = null;
        String templateName = params.getTemplateName();
        if (StringUtils.isEmpty(templateName)) {
            throw new RuntimeException("template name must be set.");
        }
        String templateDir = params.getTemplateDir();
        if (!StringUtils.isEmpty(templateDir)) {
            return loadFileFromDir(templateDir, templateName);
        } else if (configuration != null && !configuration.isLoadTemplateFromClasspath()) {
            return loadFileFromDir(configuration.getTemplateDir(), templateName);
        } else {
            // Uses the thread context class loader, so the name here is a resource path, not a
            // file path.
            template = Thread.currentThread().getContextClassLoader().getResourceAsStream(templateName);
            if (template == null) {
                throw new RuntimeException("can not load template file " + templateName + " from classpath.");
            } else {
                return template;
            }
        }

    }

    /**
     * Returns, as a string, the same location loadTemplateFile would open, without checking that
     * it exists; for example, dir "/tpl" and name "a.xls" give "/tpl/a.xls", and a trailing slash
     * on the dir is not doubled.
     */
    protected String getTemplatePath(ReportParams params) {
        String templateName = params.getTemplateName();
        if (StringUtils.isEmpty(templateName)) {
            throw new RuntimeException("template name must be set.");
        }
        String fullPath = null;
        String templateDir = params.getTemplateDir();
        if (!StringUtils.isEmpty(templateDir)) {
            if (templateDir.endsWith("/")) {
                fullPath = templateDir + templateName;
            } else {
                fullPath = templateDir + "/" + templateName;
            }
        } else {
            if (configuration == null || configuration.isLoadTemplateFromClasspath()) {
                fullPath = templateName;
            } else {
                if (configuration.getTemplateDir().endsWith("/")) {
                    fullPath = configuration.getTemplateDir() + templateName;
                } else {
                    fullPath = configuration.getTemplateDir() + "/" + templateName;
                }
            }
        }
        return fullPath;
    }

    /**
     * Example: targetFileName "sales.xls" with output dir "/data/out" set explicitly gives
     * "/data/out/sales-", then a 14-digit timestamp, then ".xls".
     */
    protected String generateTargetFileName(ReportParams params) {
        if (!StringUtils.isEmpty(params.getTargetFileName())) {
            // The chosen name is written back to the field, so it becomes the default for later
            // calls on this instance.
            targetFileName = params.getTargetFileName();
        } else {
            if (StringUtils.isEmpty(targetFileName)) {
                targetFileName = params.getTemplateName();
            }
        }
        // The name needs a dot: with none, lastIndexOf returns -1 and substring(0, -1) throws. The
        // suffix keeps the dot.
        int index = targetFileName.lastIndexOf(".");
        String fileName = targetFileName.substring(0, index);
        String suffix = targetFileName.substring(index, targetFileName.length());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHssmm");
        fileName = fileName + "-" + sdf.format(new Date());
        // Creates the directory before the path is built; configuration must be non-null at this
        // point.
        createIfNotExist(configuration.getOutputDir());
        if (configuration.isOutputDirSet()) {
            if (configuration.getOutputDir().endsWith("/")) {
                fileName = configuration.getOutputDir() + fileName;
            } else {
                fileName = configuration.getOutputDir() + "/" + fileName;
            }
        } else {
            // With no explicit output dir, the properties default is prepended as it is, with no
            // separator added.
            fileName = configuration.getOutputDir() + fileName;
        }
        return fileName + suffix;
    }

    /**
     * Joins dir and name with exactly one slash, and wraps a missing file in a RuntimeException
     * that names both.
     */
    private InputStream loadFileFromDir(String dir, String fileName) {
        String path = null;
        if (dir.endsWith("/")) {
            path = dir + fileName;
        } else {
            path = dir + "/" + fileName;
        }
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("can not load template file " + fileName + " from " + dir);
        }
    }

    /**
     * Closes the target file that the report opened itself, i.e. when the caller gave no stream;
     * a close failure is only logged.
     */
    protected void closeTargetFile(OutputStream target, OutputStream targetFile, String targetFileName) {
        if (target == null) {
            try {
                targetFile.close();
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).error("close target file {} failed.", targetFileName, e);
            }
        }
    }

    /**
     * mkdirs also creates missing parents; its boolean result is ignored, so a directory that
     * cannot be made is not reported here.
     */
    protected void createIfNotExist(String directory) {
        File file = new File(directory);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Turns displayCols such as "2,0,4" into {2, 0, 4}, keeping the order, and returns null when
     * it is unset. Entries are not trimmed, so "1, 2" fails in Integer.valueOf with a
     * NumberFormatException.
     */
    protected Integer[] getDefineCols() {
        if (!StringUtils.isEmpty(displayCols)) {
            String[] cols = displayCols.split(",");
            Integer[] defineCols = new Integer[cols.length];
            for (int i = 0; i < cols.length; i++) {
                defineCols[i] = Integer.valueOf(cols[i]);
            }
            return defineCols;
        } else {
            return null;
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public String getDisplayCols() {
        return displayCols;
    }

    public void setDisplayCols(String displayCols) {
        this.displayCols = displayCols;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }
}
