/*
 * Fills an Excel template with rows from FormatSheet's data and writes the workbook to the target
 * stream. The template's format row holds one MVEL expression or template per column; each is
 * compiled once and evaluated for every data item. Other text cells are evaluated once against the
 * shared context. Only the display columns are kept, packed to the left in title, tail and data
 * rows. Tail rows are moved below the data, and formula tags in them become Excel formulas over
 * the data range. process fills the first sheet. The two multi-sheet entry points clone that
 * sheet: one pages the data by row count, the other splits it by a boc_card flag. FormatSheet's
 * tail-row range and context map are changed during a run, so the steps must run in the order
 * shown.
 */
package com.calmeto.g3.utils.report.excel;

import com.calmeto.g3.utils.report.excel.formula.Formula;
import com.calmeto.g3.utils.report.excel.metadata.FormatCell;
import com.calmeto.g3.utils.report.excel.metadata.FormatRow;
import com.calmeto.g3.utils.report.excel.metadata.FormatSheet;
import com.calmeto.g3.utils.report.utils.MVELUtils;
import com.calmeto.g3.utils.report.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.mvel2.MVEL;
import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.TemplateCompiler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one template stream, one target stream and one export configuration; every public method
 * reads the template through WorkbookFactory.create and writes the result to target.
 */
public class POIEngine {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**模板**/
    private InputStream template;

    /**生成的目标Excel**/
    private OutputStream target;

    /**导出配置**/
    private FormatSheet formatSheet;

    /**
     * Only stores the references; nothing is read or written until one of the process methods
     * runs.
     */
    public POIEngine(InputStream template, OutputStream target, FormatSheet formatSheet) {
        this.template = template;
        this.target = target;
        this.formatSheet = formatSheet;
    }

    /**
     * Single-sheet export on the template's first sheet. Any exception is rethrown, and nothing
     * is written to target if it happens before the last step.
     */
    public void process() {
        // The order matters. Tags are evaluated while the format row still exists, and that row is
        // skipped. The format row is compiled and removed before the title row is rebuilt. Tail
        // columns and rows are moved before data is written, so new data rows start at startRow
        // without meeting the tail block.
        try {
            // 创建Workbook对象(excel的文档对象)
            Workbook workbook = WorkbookFactory.create(template);

            // 创建Sheet对象（excel的表单）
            Sheet sheet = workbook.getSheetAt(0);

            // 处理报表里的Meta信息
            processReportTag(sheet);

            // 处理格式行
            Row formatRow = sheet.getRow(formatSheet.getFormatRow());
            // Compiling once here means each data row only evaluates; the returned FormatRow is
            // keyed by the template column index.
            FormatRow fmtRow = processFormatRow(formatRow);

            // 计算需要显示的字段
            Integer[] displayCols = calculateDisplayCols(formatRow);

            // 删除格式行
            sheet.removeRow(formatRow);

            // 处理标题行
            List<Map<String, Integer>> displayInfos = processReportTitle(sheet, displayCols);

            // 处理尾行的移位
            preProcessTailRows(sheet, displayInfos);

            // 处理数据行
            long start = System.currentTimeMillis();
            processData(sheet, displayInfos, fmtRow);
            long stop = System.currentTimeMillis();

            // Integer division truncates, e.g. 1500 ms is logged as 1 second.
            logger.info("insert data takes : {} seconds", (stop - start) / 1000);

            // The full data size is the row count for formula ranges, because every item becomes
            // one row; the tail range read there is the shifted one stored by preProcessTailRows.
            postProcessTailRows(sheet, formatSheet.getData().size());

            // 输出Excel文件
            workbook.write(target);
        } catch (Exception e) {
            // Checked POI and IO exceptions are wrapped so callers see one unchecked failure type.
            throw new RuntimeException("generate excel report failed.", e);
        }
    }

    /**
     * 分页
     *
     * @param sheetCount 那么多行一页
     * @param autoFilling 是否补行
     */
    public void processMultipleSheetsByRows(final Integer sheetCount, final boolean autoFilling) {
        // Null or zero page size and empty data are rejected with an exception.
        if (sheetCount == null || sheetCount == 0 || formatSheet.getData().size() == 0) {
            // The message includes both values, e.g. "[sheetCount=0; dataSize=25]".
            throw new RuntimeException("param error, [sheetCount=" + sheetCount + "; dataSize=" + formatSheet.getData().size() + "]");
        }

        // ExcelTools turns the page size and the data size into the number of sheets to clone.
        int sheetNumber = ExcelTools.getSheetNumber(sheetCount, formatSheet.getData().size());

        Workbook workbook = null;
        try {
            // The whole workbook is built in memory before any byte goes to target.
            workbook = buildWorkbook(sheetNumber, sheetCount, autoFilling);
            if (workbook != null) {
                exportExcel(workbook);
            }
        } catch (Exception e) {
            throw new RuntimeException("generate excel report failed.", e);
        }
    }

    /**
     * Two sheets and a null page size make processData take its boc_card branch: the first sheet
     * leaves out rows flagged "0", the second leaves out rows flagged "1", and rows without the
     * flag appear on both.
     */
    public void processTwoSheets() {
        Workbook workbook = null;
        try {
            workbook = buildWorkbook(2, null, false);
            if (workbook != null) {
                exportExcel(workbook);
            }
        } catch (Exception e) {
            throw new RuntimeException("generate excel report failed.", e);
        }
    }

    /**
     * Only non-empty string cells become FormatCells; numeric or blank cells are skipped, because
     * reading them as text fails or yields nothing.
     */
    private FormatRow processFormatRow(Row formatRow) {
        FormatRow fmtRow = new FormatRow();
        // The height is kept so every generated data row matches the format row.
        fmtRow.setHeight(formatRow.getHeight());
        Iterator<Cell> iteratorCell = formatRow.cellIterator();
        while (iteratorCell.hasNext()) {
            Cell cell = iteratorCell.next();
            if (cell == null) continue;
            String expression = null;
            try {
                expression = cell.getStringCellValue();
            } catch (Exception e) {
                logger.debug("get expression failed.");
            }
            if (StringUtils.isEmpty(expression)) continue;

            FormatCell fmtCell = new FormatCell();
            try {
                // Text containing "@" is compiled as an MVEL template, e.g. "Total: @{amount}";
                // any other text is compiled as a single expression, e.g. "amount * 2".
                if(expression.contains("@")){
					CompiledTemplate compiledTemplate = TemplateCompiler.compileTemplate(expression);
					fmtCell.setCompiledTemplate(compiledTemplate);
					fmtCell.setTempating(true);
				}else{
					Serializable compiledExpression = MVEL.compileExpression(expression);
					fmtCell.setCompiledExpression(compiledExpression);
				}
            } catch (Exception e) {
                // The FormatCell is still registered below with no compiled code. processData then
                // creates the styled cell but leaves it without a value.
                logger.debug("compile expression {} failed.", expression);
            }

            fmtCell.setCellStyle(cell.getCellStyle());
            fmtCell.setCellType(cell.getCellType());
            fmtCell.setExpression(expression);
            // The key is the template column, which processData matches against
            // defineDisplayColIndex.
            fmtRow.addFormatCell(cell.getColumnIndex(), fmtCell);
        }
        return fmtRow;
    }

    /**
     * Turns text cells that hold a formula tag into real Excel formulas over this sheet's data
     * rows.
     */
    private void processFormulaTag(Row row, int dataRowCount) {
        Iterator<Cell> iteratorCell = row.cellIterator();
        while (iteratorCell.hasNext()) {
            Cell cell = iteratorCell.next();
            // Existing formulas are left as they are, and getStringCellValue is not called on
            // them.
            if (cell == null || Cell.CELL_TYPE_FORMULA == cell.getCellType()) continue;
            String expression = null;
            try {
                expression = cell.getStringCellValue();
            } catch (Exception e) {
                logger.debug("get formula tag failed.");
            }
            if (StringUtils.isEmpty(expression)) continue;
            try {
                if (Formula.isFormulaTag(expression)) {
                    Formula formula = new Formula(expression);
                    if (formula.isSupportFormula()) {
                        // The cell flag comes from FormatSheet.titles at this cell's column index,
                        // so the formula refers to the column the tag sits in.
                        formula.setCellFlag(FormatSheet.titles[cell.getColumnIndex()]);
                        formula.setStatisticsRowStart(formatSheet.getFormatRow() + 1);
                        // The statistics range covers this sheet's data rows starting right after
                        // the format row, e.g. format row 3 and 50 rows give rows 4 to 53.
                        formula.setStatisticsRowEnd(formatSheet.getFormatRow() + dataRowCount);
                        // Only supported tags are replaced; other tags stay as plain text.
                        cell.setCellFormula(formula.toFormula());
                    }
                }
            } catch (Exception e) {
                // A failing tag is logged at debug level and left as text, so one bad tag does not
                // stop the export.
                logger.debug("formula process failed.");
            }
        }
    }

    /**
     * Writes one row per data item, starting at startRow and going down with no gaps. Each value
     * comes from the compiled format cell of the source column, written into its packed output
     * column.
     */
    private void processData(Sheet sheet, List<Map<String, Integer>> displayInfos, FormatRow fmtRow) {
        Collection<?> data = formatSheet.getData();
        Iterator<?> rowDataIterator = data.iterator();
        int rowIndex = formatSheet.getStartRow();
        int iterateIndex = 1;
        Map<String, Object> context = formatSheet.getContext();
        while (rowDataIterator.hasNext()) {
            Object rowData = rowDataIterator.next();
            // The context map is shared, so expressions can read a 1-based row counter, e.g. the
            // third item sees index 3; the last value stays in the context afterwards.
            context.put("index", iterateIndex++);
            Row newRow = sheet.createRow(rowIndex++);
            newRow.setHeight(fmtRow.getHeight());
            for (Map<String, Integer> displayInfo : displayInfos) {
                int defineDisplayColIndex = displayInfo.get("defineDisplayColIndex");
                int adjustColIndex = displayInfo.get("adjustColIndex");
                FormatCell fmtCell = fmtRow.getFormatCell(defineDisplayColIndex);
                // Display columns without a format cell get no cell at all in the data rows.
                if (fmtCell == null) continue;
                Cell newCell = newRow.createCell(adjustColIndex);

                //拷贝格式行
                newCell.setCellStyle(fmtCell.getCellStyle());
                newCell.setCellType(fmtCell.getCellType());

                Object value = null;
				// The templating flag is set only after a successful template compile, so a
				// compiled template is present on this path.
				if(fmtCell.isTempating()){
					value = MVELUtils.executeTemplate(fmtCell.getCompiledTemplate(),
							rowData, context);
				}else{
					Serializable compiledExpression = fmtCell.getCompiledExpression();
					// This cell was already created and styled above, so a failed compile leaves a
					// formatted empty cell.
					if (compiledExpression == null) continue;
					value = MVELUtils.executeExpression(compiledExpression,
							rowData, context);
				}
                setCellValue(newCell, value);
            }
        }
    }

    /**
     * Packs the tail rows' columns, then moves the tail block down by the configured shift and
     * stores the moved range, e.g. rows 5 to 6 shifted by 10 become 15 to 16, where
     * postProcessTailRows later looks for them.
     */
    private void preProcessTailRows(Sheet sheet, List<Map<String, Integer>> displayInfos) {
        processTailCols(sheet, displayInfos);
        if (formatSheet.hasTailRows()) {
            Integer[] tailRows = formatSheet.getTailRows();
            sheet.shiftRows(tailRows[0], tailRows[1], formatSheet.getTailRowShiftCount());
            Integer[] newTailRows = new Integer[] {
                    tailRows[0] + formatSheet.getTailRowShiftCount(),
                    tailRows[1] + formatSheet.getTailRowShiftCount() };
            formatSheet.setTailRows(newTailRows);
        }
    }

    /**
     * Works on the tail range stored by the pre-processing step, so it must run after that step
     * and after the data rows are written.
     */
    private void postProcessTailRows(Sheet sheet, int dataRowCount) {
        if (formatSheet.hasTailRows()) {
            Integer[] tailRows = formatSheet.getTailRows();
            // The range is inclusive at both ends.
            for (int i = tailRows[0]; i <= tailRows[1]; i++) {
                Row row = sheet.getRow(i);
                if (row != null) {
                    processFormulaTag(row, dataRowCount);
                }
            }
        }
    }

    /**
     * Moves the tail cells of the displayed columns to their output columns, as processReportTitle
     * does with the title cells; cells of the other columns are dropped.
     */
    private void processTailCols(Sheet sheet, List<Map<String, Integer>> displayInfos) {
        // Moves the tail cells of the displayed columns to their output columns and drops the
        // cells of the other columns.
        if (!formatSheet.hasTailRows()) return;
        Integer[] tailRows = formatSheet.getTailRows();
        for (int i = tailRows[0]; i <= tailRows[1]; i++) {
            Row tailRow = sheet.getRow(i);
            if (tailRow == null) continue;
            // 先把显示列的单元格按新列号复制到最后一行之后，再重建尾行
            Row newTailRow = sheet.createRow(sheet.getLastRowNum() + 1);
            newTailRow.setHeight(tailRow.getHeight());
            for (Map<String, Integer> displayInfo : displayInfos) {
                Cell tailCell = tailRow.getCell(displayInfo.get("defineDisplayColIndex"));
                if (tailCell != null) copyCell(tailCell, newTailRow.createCell(displayInfo.get("adjustColIndex")));
            }
            // Removing and recreating the row drops every cell of the columns that are not
            // displayed before the packed cells are copied back.
            sheet.removeRow(tailRow);
            tailRow = sheet.createRow(i);
            tailRow.setHeight(newTailRow.getHeight());
            for (Cell cell : newTailRow) copyCell(cell, tailRow.createCell(cell.getColumnIndex()));
            // The staging row is removed so the sheet's last row goes back to where it was.
            sheet.removeRow(newTailRow);
        }
    }

    /**
     * Copies a formula, a numeric value or, for any other type, the text, and then the style and
     * type. The target stays on the same sheet, so the style object is shared.
     */
    private void copyCell(Cell source, Cell target) {
        if (Cell.CELL_TYPE_FORMULA == source.getCellType()) {
            target.setCellFormula(source.getCellFormula());
        } else if (Cell.CELL_TYPE_NUMERIC == source.getCellType()) {
            target.setCellValue(source.getNumericCellValue());
        } else {
            target.setCellValue(source.getStringCellValue());
        }
        target.setCellStyle(source.getCellStyle());
        target.setCellType(source.getCellType());
    }

    private Integer[] calculateDisplayCols(Row formatRow) {
        // With all columns shown, the list follows the format row's cell order, e.g. cells in
        // columns 0, 1 and 3 give [0, 1, 3].
        if (formatSheet.dispayAllCols()) {
            List<Integer> cols = new ArrayList<Integer>();
            Iterator<Cell> cells = formatRow.cellIterator();
            while (cells.hasNext()) {
                Cell cell = cells.next();
                cols.add(cell.getColumnIndex());
            }
            Integer[] displayCols = new Integer[cols.size()];
            cols.toArray(displayCols);
            return displayCols;
        } else {
            return formatSheet.getDisplayCols();
        }
    }

    /**
     * Builds a packed copy of the title row one row below it. The position in displayCols becomes
     * the output column, e.g. [2, 0] puts template column 2 in column 0 and column 0 in column 1.
     * The original row is then removed and the copy moved up into its place.
     */
    private List<Map<String, Integer>> processReportTitle(Sheet sheet, Integer[] displayCols) {
        Row originalTitleRow = sheet.getRow(formatSheet.getTitleRow());
        // The title row is assumed to exist and to have a cell in every display column; getCell
        // would otherwise return null.
        Row newTitleRow = sheet.createRow(formatSheet.getTitleRow() + 1);
        newTitleRow.setHeight(originalTitleRow.getHeight());

        List<Map<String, Integer>> displayInfos = new ArrayList<Map<String, Integer>>();
        for (int index = 0; index < displayCols.length; index++) {
            int defineDisplayCol = displayCols[index];
            Cell newTitleCell = newTitleRow.createCell(index);
            Cell originalTitleCell = originalTitleRow.getCell(defineDisplayCol);
            newTitleCell.setCellValue(originalTitleCell.getStringCellValue());
            newTitleCell.setCellStyle(originalTitleCell.getCellStyle());
            newTitleCell.setCellType(originalTitleCell.getCellType());

            //拷贝完了后的列索引
            Map<String, Integer> displayInfo = new HashMap<String, Integer>();
            displayInfo.put("defineDisplayColIndex", defineDisplayCol);
            displayInfo.put("adjustColIndex", index);
            displayInfos.add(displayInfo);
        }

        //删除原来的Title行
        sheet.removeRow(originalTitleRow);

        // 把原来的Title行往上移
        sheet.shiftRows(formatSheet.getTitleRow() + 1, formatSheet.getTitleRow() + 1, -1);
        // Each entry maps a template column to its output column, in display order; processData,
        // processTailCols and the tail-row steps all use this list.
        return displayInfos;
    }

    /**
     * Evaluates every text cell of the sheet, except the format row, as MVEL against the shared
     * context with no row object, and writes the result back into the cell.
     */
    private void processReportTag(Sheet sheet) {
        int firstRow = sheet.getFirstRowNum();
        int lastRow = sheet.getLastRowNum();

        for (int i = firstRow; i <= lastRow; i++) {
            // The format row holds per-row expressions that need a data item, so it must not be
            // evaluated here.
            if (formatSheet.getFormatRow() == i) continue;

            Row row = sheet.getRow(i);
            if (row == null) continue;

            Iterator<Cell> iteratorCells = row.cellIterator();
            while (iteratorCells.hasNext()) {
                Cell cell = iteratorCells.next();
                if (cell == null || Cell.CELL_TYPE_FORMULA == cell.getCellType()) continue;
                String expression = null;
                try {
                    expression = cell.getStringCellValue();
                } catch (Exception e) {
                    logger.debug("get cell content failed.");
                }
                if (StringUtils.isEmpty(expression)) continue;
                // Title and tail cells go through MVEL here as well, so the evaluation happens
                // before processFormulaTag reads the tail rows.
                Object value = MVELUtils.execute(expression, null, formatSheet.getContext());
                // A null result leaves the original text in place, because setCellValue ignores
                // null.
                setCellValue(cell, value);
            }
        }
    }

    /**
     * Dates become date values, numbers become doubles with NaN written as 0, e.g. Integer 5 gives
     * 5.0, and anything else is written as its toString text. Null leaves the cell unchanged, and
     * failures are only logged.
     */
    private void setCellValue(Cell cell, Object value) {
        try {
            if (value != null) {
                if (value instanceof Date) {
                    cell.setCellValue((Date) value);
                } else if (value instanceof Number) {
                    double number = ((Number) value).doubleValue();
                    if (Double.isNaN(number))
                        number = 0;
                    cell.setCellValue(number);

                } else {
                    cell.setCellValue(value.toString());
                }
            }
        } catch (Exception e) {
            logger.debug("set cell value failed.", e);
        }
    }

    /**
     * Keeps only the template sheet, appends sheetNumber clones of it, fills each clone, then
     * removes the template. The clones move down by one, so sheet 1 ends up at index 0.
     */
    private Workbook buildWorkbook(int sheetNumber,Integer sheetCount, boolean autoFilling) throws Exception {
        Workbook workbook = WorkbookFactory.create(template);

        int number = workbook.getNumberOfSheets();
        // Sheets are removed from the end so the remaining indexes do not shift while the loop
        // runs.
        while (number > 1) {
            workbook.removeSheetAt(number-1);
            number--;
        }

        for (int count = 1; count <= sheetNumber; count++) {
            // cloneSheet appends, so after the earlier removal clone number count sits at index
            // count, which setSheetName and getSheetAt rely on.
            workbook.cloneSheet(0);
            workbook.setSheetName(count, formatSheet.getSheetName() + "-" + count);
        }

        // Turns true on the second sheet and stays true after it; only the boc_card branch of
        // processData reads it.
        boolean laterSheet  =false;
        for (int count = 1; count <= sheetNumber; count++) {
            logger.info("Excel正在导出第 " + count + " 个Sheet文件！");
            Sheet sheet = workbook.getSheetAt(count);

            // 处理报表里的Meta信息
            processReportTag(sheet);

            // 处理格式行
            Row formatRow = sheet.getRow(formatSheet.getFormatRow());
            FormatRow fmtRow = processFormatRow(formatRow);

            // 计算需要显示的字段
            Integer[] displayCols = calculateDisplayCols(formatRow);

            // 删除格式行
            sheet.removeRow(formatRow);

            // 处理标题行
            List<Map<String, Integer>> displayInfos = processReportTitle(sheet, displayCols);
            // Only the columns are packed here; the tail rows are moved inside processData once
            // the number of rows for this sheet is known.
            processTailCols(sheet, displayInfos);

            // 处理数据行
            long start = System.currentTimeMillis();
            if(count == 2 ){
                laterSheet = true;
            }
            // Each clone starts from the template layout because processData writes the template's
            // tail range back into formatSheet when it ends.
            processData(sheet, displayInfos, fmtRow,count,sheetCount,laterSheet,autoFilling);
            long stop = System.currentTimeMillis();

            logger.info("insert data takes : {} seconds", (stop - start) / 1000);

        }

        // Removing the filled template sheet leaves only the numbered clones in the output.
        workbook.removeSheetAt(0);
        return workbook;
    }

    /**
     * Serializes the workbook in memory, then copies it to target. The buffer is exactly the
     * stream's length, so the first read returns all bytes and the second returns -1, giving one
     * write. target is not closed here.
     */
    private void exportExcel(Workbook workbook) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        workbook.write(baos);
        baos.flush();
        byte[] bytes = baos.toByteArray();
        ByteArrayInputStream downloadFile = new ByteArrayInputStream(bytes, 0, bytes.length);
        while (downloadFile.read(bytes) > 0) {
            target.write(bytes);
        }
        baos.close();
    }

    /**
     * Same packing as processReportTitle, plus the moved title row is given the height of the
     * copy.
     */
    private List<Map<String, Integer>> processReportTitle4MultipleSheet(Sheet sheet, Integer[] displayCols) {
        Row originalTitleRow = sheet.getRow(formatSheet.getTitleRow());
        Row newTitleRow = sheet.createRow(formatSheet.getTitleRow() + 1);
        newTitleRow.setHeight(originalTitleRow.getHeight());

        List<Map<String, Integer>> displayInfos = new ArrayList<Map<String, Integer>>();
        for (int index = 0; index < displayCols.length; index++) {
            int defineDisplayCol = displayCols[index];
            Cell newTitleCell = newTitleRow.createCell(index);
            Cell originalTitleCell = originalTitleRow.getCell(defineDisplayCol);
            newTitleCell.setCellValue(originalTitleCell.getStringCellValue());
            newTitleCell.setCellStyle(originalTitleCell.getCellStyle());
            newTitleCell.setCellType(originalTitleCell.getCellType());

            //拷贝完了后的列索引
            Map<String, Integer> displayInfo = new HashMap<String, Integer>();
            displayInfo.put("defineDisplayColIndex", defineDisplayCol);
            displayInfo.put("adjustColIndex", index);
            displayInfos.add(displayInfo);
        }

        //删除原来的Title行
        sheet.removeRow(originalTitleRow);

        // 把原来的Title行往上移
        sheet.shiftRows(formatSheet.getTitleRow() + 1, formatSheet.getTitleRow() + 1, -1);

        //设置新Row行高和原来一样
        Row titleRow = sheet.getRow(formatSheet.getTitleRow());
        titleRow.setHeight(newTitleRow.getHeight());
        return displayInfos;
    }

    /**
     * With a page size, this sheet takes a fixed slice of the List data. Without one, it takes
     * every item not excluded by its boc_card flag. In both cases the tail rows are moved first by
     * the number of rows to be written. Afterwards formulas are filled in and the template tail
     * range is restored.
     */
    private void processData(Sheet sheet, List<Map<String, Integer>> displayInfos, FormatRow fmtRow,int sheetNumber, Integer sheetCount,boolean laterSheet,boolean autoFilling) {
        Collection<?> data = formatSheet.getData();
        Iterator<?> rowDataIterator = data.iterator();
        int rowIndex = formatSheet.getStartRow();
        int iterateIndex = 1;
        Map<String, Object> context = formatSheet.getContext();
        if(sheetCount!= null){
            // 处理尾行的移位
            Integer[] tailRows = null;
            int tailRowShiftCount = 0;
            // With autoFilling every page is full, so the tail moves by the whole page size;
            // otherwise ExcelTools gives the number of items on this page.
            if(autoFilling){
                tailRowShiftCount = sheetCount;
            }else{
                tailRowShiftCount = ExcelTools.getDataNumberOfSheet(sheetNumber,sheetCount,data.size());
            }
            // Passing count minus one means a one-row or empty page keeps the tail block in place,
            // because 0 and -1 are the values preProcessTailRows4MultipleSheet does not move.
            tailRows = preProcessTailRows4MultipleSheet(sheet, tailRowShiftCount - 1);

            // Page indexes are zero-based and inclusive, e.g. page size 100 on sheet 3 covers
            // items 200 to 299.
            for(int i = (sheetNumber-1)*sheetCount ;i <= sheetNumber*sheetCount - 1;i++){
                // Without autoFilling the last page stops at the end of the data; with it, the
                // remaining rows are written with a null row object.
                if(i==data.size() && autoFilling == false )
                    break;

                // Pages are read by index, so the data must be a List; this check runs inside the
                // loop, so it only fires once at least one row is reached.
                if(!(data instanceof List))
                    throw new RuntimeException("do not support multiple sheet but data not list!");

                Object rowData = null;
                if(i < data.size()){
                    rowData = ((List)data).get(i);
                }else{
                    rowData = null;
                }

                context.put("index", iterateIndex++);
                Row newRow = sheet.createRow(rowIndex++);
                newRow.setHeight(fmtRow.getHeight());
                for (Map<String, Integer> displayInfo : displayInfos) {
                    int defineDisplayColIndex = displayInfo.get("defineDisplayColIndex");
                    int adjustColIndex = displayInfo.get("adjustColIndex");
                    FormatCell fmtCell = fmtRow.getFormatCell(defineDisplayColIndex);
                    if (fmtCell == null) continue;
                    Cell newCell = newRow.createCell(adjustColIndex);

                    //拷贝格式行
                    newCell.setCellStyle(fmtCell.getCellStyle());
                    newCell.setCellType(fmtCell.getCellType());

                    Object value = null;
                    if(fmtCell.isTempating()){
                        value = MVELUtils.executeTemplate(fmtCell.getCompiledTemplate(),
                                rowData, context);
                    }else{
                        Serializable compiledExpression = fmtCell.getCompiledExpression();
                        if (compiledExpression == null) continue;
                        value = MVELUtils.executeExpression(compiledExpression,
                                rowData, context);
                    }
                    setCellValue(newCell, value);
                }
            }
            // rowIndex minus startRow is the number of rows written here, including any filled
            // rows, and sets the end of the formula range.
            postProcessTailRows(sheet, rowIndex - formatSheet.getStartRow());
            // The stored tail range was shifted for this sheet; writing back the original keeps
            // the next clone in step with the template.
            formatSheet.setTailRows(tailRows);
        }else{
            // A counting pass runs first because the tail rows must be moved before any data row
            // is written.
            int tailRowShiftCount = 0;
            // Every row this sheet keeps is counted, including rows without a boc_card or
            // BOC_CARD key and rows that are not maps, which go to every sheet.
            Iterator<?> countIterator = data.iterator();
            while (countIterator.hasNext()) {
                Object rowData = countIterator.next();
                if(rowData instanceof Map){
                    if(((Map)rowData).containsKey("boc_card")|| ((Map)rowData).containsKey("BOC_CARD")){
                        if(laterSheet){
                            if(!isBocCard((Map<?, ?>) rowData, "1")){
                                tailRowShiftCount ++;
                            }
                        }else{
                            if(!isBocCard((Map<?, ?>) rowData, "0")){
                                tailRowShiftCount ++;
                            }
                        }
                    } else {
                        tailRowShiftCount ++;
                    }
                } else {
                    tailRowShiftCount ++;
                }
            }
            Integer[] tailRows = preProcessTailRows4MultipleSheet(sheet, tailRowShiftCount - 1);
            logger.info("进入" + rowIndex);
            while (rowDataIterator.hasNext()) {
                logger.info("循环开始" + rowIndex);
                Object rowData = rowDataIterator.next();
                // This filter mirrors the counting pass above, so the number of rows written
                // equals the count the tail rows were moved for. For example, flags "0", "1" and
                // no flag give two rows on each sheet.
                if(rowData instanceof Map) {
                    if (((Map) rowData).containsKey("boc_card") || ((Map) rowData).containsKey("BOC_CARD")) {
                        if (laterSheet) {
                            if (isBocCard((Map<?, ?>) rowData, "1")) {
                                continue;
                            }
                        } else {
                            if (isBocCard((Map<?, ?>) rowData, "0")) {
                                continue;
                            }
                        }
                    }
                }
                // The index counts only the rows kept on this sheet, so it restarts at 1 for the
                // second sheet.
                context.put("index", iterateIndex++);
                Row newRow = sheet.createRow(rowIndex++);
                newRow.setHeight(fmtRow.getHeight());
                for (Map<String, Integer> displayInfo : displayInfos) {
                    int defineDisplayColIndex = displayInfo.get("defineDisplayColIndex");
                    int adjustColIndex = displayInfo.get("adjustColIndex");
                    FormatCell fmtCell = fmtRow.getFormatCell(defineDisplayColIndex);
                    if (fmtCell == null) continue;
                    Cell newCell = newRow.createCell(adjustColIndex);

                    //拷贝格式行
                    newCell.setCellStyle(fmtCell.getCellStyle());
                    newCell.setCellType(fmtCell.getCellType());

                    Object value = null;
                    if(fmtCell.isTempating()){
                        value = MVELUtils.executeTemplate(fmtCell.getCompiledTemplate(),
                                rowData, context);
                    }else{
                        Serializable compiledExpression = fmtCell.getCompiledExpression();
                        if (compiledExpression == null) continue;
                        value = MVELUtils.executeExpression(compiledExpression,
                                rowData, context);
                    }

                    setCellValue(newCell, value);
                }
            }
            postProcessTailRows(sheet, rowIndex - formatSheet.getStartRow());
            formatSheet.setTailRows(tailRows);
        }
    }

    // 任一大小写形式的boc_card列值等于flag时返回true
    private boolean isBocCard(Map<?, ?> rowData, String flag) {
        Object lower = rowData.get("boc_card");
        Object upper = rowData.get("BOC_CARD");
        // Values are compared as trimmed text, so an Integer 1 or the string " 1 " both match flag
        // "1".
        return (lower != null && lower.toString().trim().equals(flag))
                || (upper != null && upper.toString().trim().equals(flag));
    }

    /**
     * Moves the tail block down by tailRowShiftCount rows, copying row heights and cell styles
     * onto the destination rows. It stores the moved range in formatSheet and returns the original
     * range, which is null when there are no tail rows.
     */
    private Integer[] preProcessTailRows4MultipleSheet(Sheet sheet, Integer tailRowShiftCount) {
        Integer[] tailRows = null;
        if (formatSheet.hasTailRows()) {
            tailRows = formatSheet.getTailRows();
            int startRow = tailRows[0];
            // This is last minus first, so a block of rows 5 to 7 gives 2.
            int tailRowCount = tailRows[1] - tailRows[0];

            if(tailRowShiftCount != 0 && tailRowShiftCount != -1){
                // When the move is longer than tailRowCount, the source and destination ranges do
                // not overlap, so a single shiftRows moves the whole block.
                if(tailRowShiftCount > tailRowCount){
                    //将尾行数据复制到后面
                    for (int i = 0; i <= tailRowCount; i++) {
                        Row sourceRow = sheet.getRow(startRow + i);
                        Row targetRow = sheet.createRow(startRow + i + tailRowShiftCount);
                        targetRow.setHeight(sourceRow.getHeight());

                        // A source index with no cell still gets a target cell, only without style
                        // and type.
                        for(int m = sourceRow.getFirstCellNum();m <= sourceRow.getLastCellNum();m++){
                            Cell sourceCell = sourceRow.getCell(m);
                            Cell targetCell = targetRow.createCell(m);

                            if(sourceCell != null) {
                                targetCell.setCellStyle(sourceCell.getCellStyle());
                                targetCell.setCellType(sourceCell.getCellType());
                            }
                        }
                    }
                    //将复制完后的数据向后移位
                    sheet.shiftRows(tailRows[0], tailRows[1], tailRowShiftCount);
                } else {
                    //移位距离不超过尾行数时，先把尾行格式复制到更后面的位置
                    for (int i = 0; i <= tailRowCount; i++) {
                        Row sourceRow = sheet.getRow(startRow + i);
                        //复制到循环数据增大的区域  加一份到后面 为后续移位做准备
                        Row targetRow = sheet.createRow(startRow + i + tailRowShiftCount + tailRowCount + tailRowShiftCount);
                        targetRow.setHeight(sourceRow.getHeight());

                        for(int m = sourceRow.getFirstCellNum();m <= sourceRow.getLastCellNum();m++){
                            Cell sourceCell = sourceRow.getCell(m);
                            Cell targetCell = targetRow.createCell(m);

                            if(sourceCell != null) {
                                targetCell.setCellStyle(sourceCell.getCellStyle());
                                targetCell.setCellType(sourceCell.getCellType());
                            }
                        }
                    }

                    // When the move is short, the ranges overlap. The block is first moved past
                    // its own end, e.g. rows 5 to 7 with shift 1 go to rows 9 to 11, an offset of
                    // 1 + 2 + 1.
                    sheet.shiftRows(tailRows[0], tailRows[1], tailRowShiftCount + tailRowCount + tailRowShiftCount);

                    for (int i = 0; i <= tailRowCount; i++) {
                        // Each moved row is then brought back to its final place at start + i +
                        // shift. Styles are copied onto the target row first.
                        Row sourceRow = sheet.getRow(startRow + i + tailRowShiftCount + tailRowCount + tailRowShiftCount);
                        Row targetRow = sheet.getRow(startRow + i + tailRowShiftCount );
                        if(targetRow == null){
                            targetRow = sheet.createRow(startRow + i + tailRowShiftCount );
                        }
                        targetRow.setHeight(sourceRow.getHeight());

                        for(int m = sourceRow.getFirstCellNum();m <= sourceRow.getLastCellNum();m++){
                            Cell sourceCell = sourceRow.getCell(m);
                            Cell targetCell = targetRow.createCell(m);

                            if(sourceCell != null) {
                                targetCell.setCellStyle(sourceCell.getCellStyle());
                                targetCell.setCellType(sourceCell.getCellType());
                            }
                        }

                        // The move back is (start - shift) - end rows, e.g. (5 - 1) - 7 = -3, so
                        // rows 9, 10 and 11 land on 6, 7 and 8.
                        sheet.shiftRows(startRow + i + tailRowShiftCount + (tailRows[1]-tailRows[0]) + tailRowShiftCount,
                                startRow + i + tailRowShiftCount + (tailRows[1]-tailRows[0]) + tailRowShiftCount,
                                (tailRows[0] - tailRowShiftCount) - tailRows[1]);

                        // HSSF leaves an emptied row at the parked position; XSSF moved the row itself.
                        Row parkedRow = sheet.getRow(startRow + i + tailRowShiftCount + tailRowCount + tailRowShiftCount);
                        if (parkedRow != null) {
                            sheet.removeRow(parkedRow);
                        }
                    }
                }
            }
            // The stored range moves by the same amount, e.g. 5 to 7 moved by 10 becomes 15 to 17,
            // which postProcessTailRows then reads.
            Integer[] newTailRows = new Integer[] { tailRows[0] + tailRowShiftCount, tailRows[1] + tailRowShiftCount };
            formatSheet.setTailRows(newTailRows);
        }
        return tailRows;
    }


}
