/*
 * Exports a small bill list through ExcelExport into a mock HTTP response, then reads the bytes
 * back as an XLS workbook to check the filled cells. A before-all step writes the template that
 * the export loads by name. The template holds a title cell above one row of jxls expressions, and
 * that row expands into one row per record.
 */
package com.lorlalio.framework.cache;

import static org.assertj.core.api.Assertions.assertThat;

import com.lorlalio.framework.core.util.ExcelExport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * ExcelExport with a jxls template that the test writes to classpath excel/.
 */
@SpringBootTest(properties = "common.env.base-host=http://base/")
class ExcelExportTest {

    /**
     * Public, with getters, because the template expressions ${records.name} and
     * ${records.billState} read these properties.
     */
    public static class Bill {
        private final String name;
        private final String billState;

        Bill(String name, String billState) {
            this.name = name;
            this.billState = billState;
        }

        public String getName() {
            return name;
        }

        public String getBillState() {
            return billState;
        }
    }

    @BeforeAll
    static void writeTemplate() throws Exception {
        // This is the root of the test classpath, so the template lands at excel/bills.xls, the
        // name the export is given.
        File dir = new File(ExcelExportTest.class.getResource("/").toURI().getPath(), "excel");
        dir.mkdirs();
        Workbook book = new HSSFWorkbook();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "bills.xls"))) {
            Sheet sheet = book.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("title");
            sheet.createRow(1).createCell(0).setCellValue("${records.name}");
            sheet.getRow(1).createCell(1).setCellValue("${records.billState}");
            book.write(out);
        }
    }

    /**
     * Two records, "first"/"3" and "second"/"12", expand the expression row into rows 1 and 2;
     * withTrans selects exportWithTrans.
     */
    private Sheet export(boolean withTrans, String title) throws Exception {
        List<Object> records = new ArrayList<>();
        records.add(new Bill("first", "3"));
        records.add(new Bill("second", "12"));
        Map<String, Object> data = new HashMap<>();
        data.put("records", records);
        MockHttpServletResponse response = new MockHttpServletResponse();
        if (withTrans) {
            ExcelExport.getInstance().exportWithTrans("bills.xls", data, response, title);
        } else {
            ExcelExport.getInstance().export("bills.xls", data, response, title);
        }
        // The response body is the whole workbook, and its first sheet holds the result.
        return new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
    }

    @Test
    void theTemplateIsFilledAndTheTitleSet() throws Exception {
        // A given title replaces the text of the first cell.
        Sheet sheet = export(false, "Bills of 2026");
        assertThat(sheet.getRow(0).getCell(0).getStringCellValue()).isEqualTo("Bills of 2026");
        assertThat(sheet.getRow(1).getCell(0).getStringCellValue()).isEqualTo("first");
        assertThat(sheet.getRow(2).getCell(1).getStringCellValue()).isEqualTo("12");
    }

    @Test
    void exportWithTransTurnsOneCharacterStatesIntoTheirDescription() throws Exception {
        // A null title leaves "title" in place. The first record's one-character state "3" is
        // turned into its description, while the two-character "12" is written as it is.
        Sheet sheet = export(true, null);
        assertThat(sheet.getRow(0).getCell(0).getStringCellValue()).isEqualTo("title");
        assertThat(sheet.getRow(1).getCell(1).getStringCellValue()).isEqualTo("审批通过");
        assertThat(sheet.getRow(2).getCell(1).getStringCellValue()).isEqualTo("12");
    }
}
