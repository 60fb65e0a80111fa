/*
 * Static helpers for splitting a data count into sheets of sheetCount rows each.
 */
package com.calmeto.g3.utils.report.excel;

/**
 * excel操作工具类
 */
public class ExcelTools {

    /**
     * Ceiling division, e.g. 25 rows at 10 per sheet give 3 sheets.
     */
    public static int getSheetNumber(int sheetCount, int dataCount){
        int sheetNumber = dataCount / sheetCount;
        if(dataCount % sheetCount > 0){
            sheetNumber++;
        }
        return sheetNumber;
    }
    
    //计算每个sheet的数据条数
    public static int getDataNumberOfSheet(int sheetNumber, int sheetCount ,int dataCount){
        // This equals sheetCount, capped by what remains, e.g. sheet 3 of 25 rows at 10 each gives
        // 5.
        int number = sheetNumber * sheetCount - (sheetNumber - 1) * sheetCount;
        int lastNumber = dataCount - (sheetNumber - 1)* sheetCount;
        if(lastNumber < number){
            number = lastNumber;
        }
        return number;
    }
}
