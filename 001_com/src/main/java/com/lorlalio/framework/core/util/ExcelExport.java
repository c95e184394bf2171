/*
 * Renders jxls templates into Excel workbooks written to an HTTP response through a lazily created
 * singleton. getInstance fetches the HttpMessageConverters bean via ContextCoreUtil on first call,
 * so it needs the Spring context to be ready. exportWithTrans first serializes each record with
 * the application's Jackson ObjectMapper into fastjson objects and replaces one-character
 * billState codes with their descriptions. Both export paths can overwrite cell A1 of the first
 * sheet with a title, then write, flush and close the response stream.
 */
package com.lorlalio.framework.core.util;

import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.core.context.ContextCoreUtil;
import com.lorlalio.framework.core.kit.collection.ListUtil;
import com.lorlalio.framework.core.response.BillStateEnum;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/**
 * Fills a jxls template from classpath "excel/<name>" and writes the workbook to the response.
 * Exceptions are printed, not rethrown; the response then answers 500.
 */
public class ExcelExport {

    /**
     * Private, so getInstance is the only way to build an instance, which guarantees the
     * converters field is filled first; the constructor prints a banner to stdout.
     */
    private ExcelExport() {
        System.out.println("============jxls导出 初始化===========");
    }

    /**
     * Shared instance, created once under the synchronized getInstance.
     */
    private static ExcelExport excelExport = null;

    /**
     * Set only inside getInstance and read by exportWithTrans to find the Jackson ObjectMapper.
     */
    private static HttpMessageConverters httpMessageConverters = null;

    /**
     * Synchronized so that concurrent first calls create one instance and look up the bean once.
     */
    public static synchronized ExcelExport getInstance() {
        if (excelExport == null) {
            httpMessageConverters = ContextCoreUtil.getBeanByType(HttpMessageConverters.class);
            excelExport = new ExcelExport();
        }
        return excelExport;
    }

    @Deprecated
    public void export(String templateName, Map<String, Object> data, HttpServletResponse response) {
        // A null title leaves A1 as the template rendered it.
        export(templateName, data, response, null);
    }

    @Deprecated
    public void export(String templateName, Map<String, Object> data, HttpServletResponse response, String excelExportTitle) {
        // jxls,实现从excel模版到excel文件导出
        XLSTransformer transformer = new XLSTransformer();

        ServletOutputStream out = null;
        try {
            // SimpleDateFormat holds mutable state, so each call builds its own pair. They are put
            // into the caller's map as dateFormat and timeFormat, so the map must be mutable.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            data.put("dateFormat", sdf);
            data.put("timeFormat", sdf2);
            // Path is relative to the classpath root; for example, "bill.xls" resolves to
            // excel/bill.xls.
            ClassPathResource classPathResource = new ClassPathResource("excel/" + templateName);
            // 发送响应
            out = response.getOutputStream();
            Workbook book;
            // Try-with-resources closes the template stream as soon as the transform ends, before
            // the workbook is written.
            try (InputStream template = classPathResource.getInputStream()) {
                book = transformer.transformXLS(template, data);
            }
            // A title needs the first sheet to already have row 0 with cell 0 in the rendered
            // workbook.
            if (StringUtils.isNotBlank(excelExportTitle)) {
                Sheet sheet = book.getSheetAt(0);
                sheet.getRow(0).getCell(0).setCellValue(excelExportTitle);
            }
            book.write(out);
        } catch (Exception e) {
            e.printStackTrace();
            // The client sees a 500 instead of an empty file, unless part of the file was sent.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // Flushing and closing run after both success and failure; errors on close are only
            // printed.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 导出功能，导出时将单据状态编码转换为描述
     * @param templateName
     * @param data
     * @param response
     */
    @SuppressWarnings("unchecked")
	public void exportWithTrans(String templateName, Map<String, Object> data, HttpServletResponse response) {
    	// A null title leaves A1 untouched.
    	exportWithTrans(templateName, data, response, null);
    }
    /**
     * 导出功能，导出时将单据状态编码转换为描述
     * @param templateName
     * @param data
     * @param response
     */
    @SuppressWarnings("unchecked")
	public void exportWithTrans(String templateName, Map<String, Object> data, HttpServletResponse response, String excelExportTitle) {
        // jxls,实现从excel模版到excel文件导出
        XLSTransformer transformer = new XLSTransformer();
        ServletOutputStream out = null;
        try {
            // Unlike export, this path does not add dateFormat or timeFormat to the data map.
            ClassPathResource classPathResource = new ClassPathResource("excel/" + templateName);
            // 发送响应
            out = response.getOutputStream();
            // "records" must hold a List; another type throws ClassCastException, which the catch
            // turns into a 500. A missing key yields null, and conversion is skipped.
            List<Object> records = (List<Object>)data.get("records");
            List<JSONObject> result = new ArrayList<>();
            // Takes the first MappingJackson2HttpMessageConverter's ObjectMapper so records
            // serialize with the same Jackson settings as HTTP responses.
            List<HttpMessageConverter<?>> converters = httpMessageConverters.getConverters();
            ObjectMapper objectMapper = null;
            for (HttpMessageConverter<?> converter : converters) {
                if (converter instanceof MappingJackson2HttpMessageConverter) {
                    objectMapper = ((MappingJackson2HttpMessageConverter)converter).getObjectMapper();
                    break;
                }
            }
            if (ListUtil.isNotEmpty(records)) {
                for (Object record : records) {
                    String json = objectMapper.writeValueAsString(record);
                    JSONObject obj = JSONObject.parseObject(json);
                    // Converts billState only when its text is exactly one character; for example
                    // 3 becomes "3" and then getEnumByStateCode(3).getDescription(). Values such
                    // as "10" stay unchanged.
                    if (StringUtils.isNotEmpty(obj.getString("billState")) &&
                            obj.getString("billState").length() == 1) {
                        obj.put("billState", BillStateEnum.getEnumByStateCode(obj.getInteger("billState")).getDescription());
                    }
                    result.add(obj);
                }
                // Replaces the caller's records list in their map with the converted JSONObjects;
                // an empty list is left as given.
                data.put("records", result);
            }
            Workbook book;
            try (InputStream template = classPathResource.getInputStream()) {
                book = transformer.transformXLS(template, data);
            }
            if (StringUtils.isNotBlank(excelExportTitle)) {
                Sheet sheet = book.getSheetAt(0);
                sheet.getRow(0).getCell(0).setCellValue(excelExportTitle);
            }
            book.write(out);
        } catch (Exception e) {
            e.printStackTrace();
            // The client sees a 500 instead of an empty file, unless part of the file was sent.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
