/*
 * Runs every report type that ReportFactory offers, plus XMLReportExt, against the same three
 * order rows and reads the output back to check it exactly. Excel output is reopened with POI, XML
 * with a DOM parser, and text output is decoded as GBK. The Excel templates are built in memory
 * with a title tag, column titles, a format row and tail rows. The tests check that each sheet's
 * SUM formula covers only that sheet's data rows once the rows have shifted. Other tests check
 * display columns, escaping, file output, closing the file, and that bad templates, a failing
 * flush or missing data raise RuntimeException.
 */
package com.calmeto.g3.utils.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.RuntimeConstants;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.calmeto.g3.utils.report.tag.ReportTag;
import com.calmeto.g3.utils.report.xml.XMLReportExt;

public class ReportFactoryTest {

    static {
        // keeps Velocity's own log file out of the module folder
        Velocity.setProperty(RuntimeConstants.RUNTIME_LOG, "target/velocity.log");
    }

    /**
     * Gives each test a fresh directory that is deleted afterwards, used as the output directory
     * for file exports.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rows a, b and c with amounts 10, 20 and 12.5, which sum to 42.5. The title extra parameter
     * is "Orders". templateName may be null when a test sets the template stream or reader itself.
     */
    private static ReportParams params(String templateName) {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        data.add(row("a", 10));
        data.add(row("b", 20));
        data.add(row("c", 12.5));
        ReportParams params = new ReportParams();
        params.setTemplateName(templateName);
        params.setData(data);
        params.addExtraParams("title", "Orders");
        return params;
    }

    private static Map<String, Object> row(String name, Object amount) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("name", name);
        row.put("amount", amount);
        row.put("note", "n-" + name);
        return row;
    }

    /**
     * Text reports are compared after decoding their bytes as GBK.
     */
    private static String gbk(ByteArrayOutputStream out) {
        return new String(out.toByteArray(), Charset.forName("GBK"));
    }

    /**
     * An .xls template whose tail is row 3 only, so the "end" row is not written.
     */
    private static byte[] excelTemplate() throws Exception {
        return excelTemplate(new HSSFWorkbook(), 3);
    }

    /** title tag, column titles, format row (default row 2 from report-default.properties), tail rows 3 to lastTailRow */
    private static byte[] excelTemplate(Workbook workbook, int lastTailRow) throws Exception {
        Sheet sheet = workbook.createSheet("orders");
        String[][] rows = { { "@{title}" }, { "Name", "Amount", "Note" }, { "name", "amount", "note" },
                { "Total", "${SUM}" }, { "end" } };
        // lastTailRow may be at most 4, because rows has five entries.
        for (int r = 0; r <= lastTailRow; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++)
                row.createCell(c).setCellValue(rows[r][c]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return out.toByteArray();
    }

    @Test
    public void excelReportFillsFormatRowAndSumsDataInTailRow() throws Exception {
        ReportParams params = params(null);
        params.setTemplate(new ByteArrayInputStream(excelTemplate()));
        // Columns 0 and 1 keep Name and Amount and drop Note, so column 2 is empty in both the
        // title row and the data rows.
        params.setDisplayCols(new Integer[] { 0, 1 });
        params.setTailRows(new Integer[] { 3, 3 });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReportFactory.createDefaultExcelReport().exportAsStream(params, out);

        Workbook workbook = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
        Sheet sheet = workbook.getSheetAt(0);
        assertEquals("Orders", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("Amount", sheet.getRow(1).getCell(1).getStringCellValue());
        assertNull(sheet.getRow(1).getCell(2));
        assertEquals("a", sheet.getRow(2).getCell(0).getStringCellValue());
        // The three data rows take format row 2's place and fill rows 2 to 4, so c lands on row 4.
        // Tail row 3 moves down by data size minus one, which is 2, and ends on row 5.
        assertEquals(12.5, sheet.getRow(4).getCell(1).getNumericCellValue(), 0);
        assertNull(sheet.getRow(4).getCell(2));
        Cell sum = sheet.getRow(5).getCell(1);
        assertEquals("Total", sheet.getRow(5).getCell(0).getStringCellValue());
        // B3:B5 are rows 2 to 4 counted from 1, that is exactly the data, and 10 + 20 + 12.5
        // evaluates to 42.5.
        assertEquals("SUM(B3:B5)", sum.getCellFormula());
        assertEquals(42.5, workbook.getCreationHelper().createFormulaEvaluator().evaluate(sum).getNumberValue(), 0);
    }

    private static Workbook excelReport(ReportParams params) throws Exception {
        return excelReport(params, new HSSFWorkbook(), 3);
    }

    private static Workbook excelReport(ReportParams params, Workbook template, int lastTailRow) throws Exception {
        params.setTemplate(new ByteArrayInputStream(excelTemplate(template, lastTailRow)));
        params.setTailRows(new Integer[] { 3, lastTailRow });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReportFactory.createDefaultExcelReport().exportAsStream(params, out);
        return WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * a, b on the first sheet, c on the second; by page size, then by boc_card; and with an .xlsx
     * template whose two tail rows move by no more than their own height
     */
    @Test
    @SuppressWarnings("unchecked")
    public void excelSheetsSumOnlyTheirOwnDataRows() throws Exception {
        // Runs 0 and 1 use an .xls template and runs 2 and 3 an .xlsx template whose tail rows are
        // 3 and 4. Even runs split by a sheet count of 2 and odd runs split by boc_card.
        for (int run = 0; run < 4; run++) {
            int split = run % 2;
            ReportParams params = params(null);
            int i = 0;
            for (Object row : params.getData())
                ((Map<String, Object>) row).put("boc_card", i++ < 2 ? "1" : "0");
            params.setSheetCount(split == 0 ? 2 : null);
            params.setSplitBySign(split == 1);
            Workbook workbook = run < 2 ? excelReport(params) : excelReport(params, new XSSFWorkbook(), 4);
            // On the first sheet two data rows fill rows 2 and 3, and the tail moves down by one
            // to row 4. On the second sheet c alone fills row 2, so the tail stays on row 3 and
            // sums B3:B3.
            assertEquals("SUM(B3:B4)", workbook.getSheetAt(0).getRow(4).getCell(1).getCellFormula());
            assertEquals("SUM(B3:B3)", workbook.getSheetAt(1).getRow(3).getCell(1).getCellFormula());
        }
    }

    /** a row without boc_card goes onto both sheets, so both tails move down by it */
    @Test
    @SuppressWarnings("unchecked")
    public void excelSheetsBySignCountRowsWithoutCard() throws Exception {
        ReportParams params = params(null);
        int i = 0;
        for (Object row : params.getData())
            ((Map<String, Object>) row).put("boc_card", i++ < 2 ? "1" : "0");
        ((List<Object>) params.getData()).add(row("d", 1));
        params.setSplitBySign(true);
        Workbook workbook = excelReport(params);
        // Sheet 0 holds a, b and d, so its tail is on row 5; sheet 1 holds c and d, so its tail
        // moves by one to row 4 and sums B3:B4.
        assertEquals("SUM(B3:B5)", workbook.getSheetAt(0).getRow(5).getCell(1).getCellFormula());
        assertEquals("SUM(B3:B4)", workbook.getSheetAt(1).getRow(4).getCell(1).getCellFormula());
    }

    @Test
    public void excelTailRowFollowsDisplayCols() throws Exception {
        ReportParams params = params(null);
        // Keeping columns 1 and 2 moves the Amount column, with its ${SUM} tail cell, to column A.
        // "Total" in column 0 is dropped, and the Note column has no tail cell, so cell 1 stays
        // empty.
        params.setDisplayCols(new Integer[] { 1, 2 });
        Row tail = excelReport(params).getSheetAt(0).getRow(5);
        assertEquals("SUM(A3:A5)", tail.getCell(0).getCellFormula());
        assertNull(tail.getCell(1));
    }

    @Test
    public void csvReportWritesTitleRowsAndStaticLines() {
        ReportParams params = params("report/orders.csv");
        // The expected output shows the display columns cutting the title row as well as the data
        // rows.
        params.setTitleRow(2);
        params.setFormatRow(3);
        params.setDisplayCols(new Integer[] { 0, 1 });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReportFactory.createDefaultCSVReport().exportAsStream(params, out);

        assertEquals("Orders\nName,Amount\na,10\nb,20\nc,12.5\nend\n", gbk(out));
    }

    /** a column whose expression is empty or does not compile stays in its place, empty */
    @Test
    public void csvColumnsKeepTheirPlaceAfterABadExpression() {
        ReportParams params = params(null);
        // The reader replaces a named template. The columns are split on "|"; "(amount" cannot
        // compile and the third column is empty, and both come out as empty cells between commas.
        params.setTemplateReader(new BufferedReader(new StringReader("Name|Amount|Blank|Note\nname|(amount||note\n")));
        params.setTitleRow(1);
        params.setFormatRow(2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReportFactory.createDefaultCSVReport().exportAsStream(params, out);

        assertEquals("Name,Amount,Blank,Note\na,,,n-a\nb,,,n-b\nc,,,n-c\n", gbk(out));
    }

    @Test
    public void csvReportClosesItsFile() throws Exception {
        Report report = ReportFactory.createDefaultCSVReport();
        ((AbstractReport) report).getConfiguration().setOutputDir(folder.getRoot().getPath());
        ReportParams params = params("report/orders.csv");
        params.setFormatRow(3);
        params.setTargetFileName("orders.csv");
        // The path is made canonical so it can be compared with the resolved targets of the
        // descriptor links.
        File file = new File(report.exportAsFile(params)).getCanonicalFile();
        // no descriptor of this process still points at the file
        Assume.assumeTrue(new File("/proc/self/fd").isDirectory());
        // Each entry is a link to a file this process holds open, and getCanonicalFile resolves
        // the link.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(file.equals(fd.getCanonicalFile()));
    }

    @Test
    public void xmlReportsAreWellFormed() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReportFactory.createDefaultXMLReport().exportAsStream(params("report/orders.xml"), out);
        Document doc = parse(out);
        NodeList rows = doc.getElementsByTagName("row");
        // One row element per data item; item 2 is c, and its col 1 carries the amount name and
        // value 12.5.
        assertEquals(3, rows.getLength());
        Element col = (Element) ((Element) rows.item(2)).getElementsByTagName("col").item(1);
        assertEquals("amount", col.getAttribute("name"));
        assertEquals("12.5", col.getAttribute("value"));

        out = new ByteArrayOutputStream();
        // The extended template defines its own element names, so the checks here are on orders,
        // list and order.
        new XMLReportExt().exportAsStream(params("report/orders-ext.xml"), out);
        doc = parse(out);
        assertEquals("orders", doc.getDocumentElement().getTagName());
        assertEquals("today", doc.getDocumentElement().getAttribute("date"));
        NodeList orders = doc.getElementsByTagName("order");
        assertEquals(3, orders.getLength());
        assertEquals("list", orders.item(0).getParentNode().getNodeName());
        // The second order has index 2, so the index counts from 1.
        assertEquals("2", ((Element) orders.item(1)).getAttribute("index"));
        assertEquals("b", ((Element) orders.item(1)).getElementsByTagName("name").item(0).getTextContent());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void xmlReportsEscapeDataValues() throws Exception {
        // Each of these characters has to be escaped in XML. getAttribute and getTextContent
        // return the unescaped text, so equality holds only if the writer escaped it and the
        // parser restored it.
        String name = "<R & \"D\">";
        ReportParams params = params("report/orders.xml");
        ((List<Map<String, Object>>) params.getData()).get(0).put("name", name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReportFactory.createDefaultXMLReport().exportAsStream(params, out);
        assertEquals(name, ((Element) parse(out).getElementsByTagName("col").item(0)).getAttribute("value"));

        // The same params, still holding the changed first row, are sent through the extended XML
        // report.
        params.setTemplateName("report/orders-ext.xml");
        out = new ByteArrayOutputStream();
        new XMLReportExt().exportAsStream(params, out);
        assertEquals(name, parse(out).getElementsByTagName("name").item(0).getTextContent());
    }

    /**
     * Parsing throws on output that is not well-formed, which is how the XML tests check that.
     */
    private static Document parse(ByteArrayOutputStream out) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void wordReportRendersVelocityTemplate() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The .vm template is rendered with Velocity; the expected text includes the row count
        // from the template.
        ReportFactory.createDefaultWordReport().exportAsStream(params("report/orders.vm"), out);

        assertEquals("Orders\na 10\nb 20\nc 12.5\nrows=3\n", gbk(out));
    }

    @Test
    public void txtReportExportsFileIntoOutputDir() throws Exception {
        Report report = ReportFactory.createDefaultTxtReport();
        ((AbstractReport) report).getConfiguration().setOutputDir(folder.getRoot().getPath());
        ReportParams params = params("report/orders.txt");
        params.setFormatRow(2);
        params.setTargetFileName("orders.txt");
        // exportAsFile returns the name of the written file. The test expects it inside the output
        // directory, named from the target name with something inserted after "orders-".
        String fileName = report.exportAsFile(params);

        File file = new File(fileName);
        assertEquals(folder.getRoot(), file.getParentFile());
        assertTrue(file.getName().startsWith("orders-") && file.getName().endsWith(".txt"));
        // Format row 2 is repeated per item, numbered from 1 by the iterate index.
        assertEquals("Orders\n1. a 10\n2. b 20\n3. c 12.5\nend\n",
                new String(Files.readAllBytes(file.toPath()), Charset.forName("GBK")));
    }

    /** a target whose disk fills up: bytes are taken, flushing them fails */
    private static final OutputStream FULL_DISK = new OutputStream() {
        @Override
        public void write(int b) {
        }

        // Writes are accepted, so a failure appears only when the export flushes.
        @Override
        public void flush() throws IOException {
            throw new IOException("disk full");
        }
    };

    /** a bad template or a full disk makes the export throw instead of returning as if it had succeeded */
    @Test
    public void failedReportsThrow() throws Exception {
        ReportParams badXml = params(null);
        // An XML template whose index attribute is not a number.
        badXml.setTemplate(new ByteArrayInputStream("<t><r><c index=\"x\"/></r></t>".getBytes()));
        ReportParams badExcel = params(null);
        badExcel.setTemplate(new ByteArrayInputStream("no workbook".getBytes()));
        ReportParams excel = params(null);
        excel.setTemplate(new ByteArrayInputStream(excelTemplate()));
        ReportParams csv = params("report/orders.csv");
        csv.setFormatRow(3);
        ReportParams txt = params("report/orders.txt");
        txt.setFormatRow(2);
        // Each run pairs a report, its params and a target. Bad templates write to memory, while
        // good templates meet FULL_DISK, so both kinds of failure are covered.
        Object[][] runs = { { ReportFactory.createDefaultXMLReport(), badXml, new ByteArrayOutputStream() },
                { ReportFactory.createDefaultXMLReport(), params("report/orders.xml"), FULL_DISK },
                { ReportFactory.createDefaultExcelReport(), badExcel, new ByteArrayOutputStream() },
                { ReportFactory.createDefaultExcelReport(), excel, FULL_DISK },
                { ReportFactory.createDefaultCSVReport(), csv, FULL_DISK },
                { ReportFactory.createDefaultTxtReport(), txt, FULL_DISK } };
        for (Object[] run : runs) {
            try {
                ((Report) run[0]).exportAsStream((ReportParams) run[1], (OutputStream) run[2]);
                fail(run[0].getClass().getSimpleName() + " must throw");
            } catch (RuntimeException e) {
                // The caught message is used as the assertion message, so a mismatch shows the
                // text that was actually thrown.
                assertTrue(e.getMessage(), e.getMessage().endsWith("report failed."));
            }
        }
    }

    @Test
    public void reportTagAfterAStrayAmpersandIsFound() {
        // A lone "&" that is not followed by "[" starts no tag, so only "&[a.b]" is returned.
        assertEquals(Arrays.asList("&[a.b]"), ReportTag.getAllExpression("R & D: &[a.b]"));
    }

    @Test
    public void reportWithoutDataIsRefused() {
        ReportParams params = params("report/orders.csv");
        params.setData(null);
        params.setFormatRow(3);
        try {
            ReportFactory.createDefaultCSVReport().exportAsStream(params, new ByteArrayOutputStream());
            fail("a report without data must be refused");
        } catch (RuntimeException e) {
            // The exact message is checked, not just the exception type.
            assertEquals("report data must be set.", e.getMessage());
        }
    }
}
