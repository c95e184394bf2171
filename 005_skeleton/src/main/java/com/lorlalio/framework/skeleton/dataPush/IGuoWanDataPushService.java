package com.lorlalio.framework.skeleton.dataPush;

import com.lorlalio.framework.core.response.CommonResponse;

import java.io.InputStream;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Contract for data exchange between subsystems, in two pairs: one for the group and one for
 * external supplier units. Each pair has a string-body call that takes an HTTP method, and a file
 * call that takes string fields plus nested maps of input streams but no method.
 */
public interface IGuoWanDataPushService {


    /**
     * 子系统间，集团的数据交换
     * @param access_token
     * @param apiName
     * @param data
     * @param method
     * @return
     */
    public CommonResponse<String> exchangeDataWithOtherTenant(String access_token, RequestMethod method, String data, String apiName);


    /**
     * 子系统间，集团的文件数据交换
     * @param access_token
     * @param apiName
     * @param data
     * @param files
     * @return
     */
    public CommonResponse<String> exchangeDataAndFilesWithOtherTenant(String access_token, Map<String, String> data, String apiName, Map<String, Map<String, InputStream>> files);

    /**
     * 子系统间，外供单位的数据交换
     * @param access_token
     * @param apiName
     * @param data
     * @param method
     * @return
     */
    public CommonResponse<String> exchangeDataWithSupplier(String access_token, RequestMethod method, String data, String apiName);


    /**
     * 子系统间，外供单位的文件数据交换
     * @param access_token
     * @param apiName
     * @param data
     * @param files
     * @return
     */
    public CommonResponse<String> exchangeDataAndFilesWithSupplier(String access_token, Map<String, String> data, String apiName, Map<String, Map<String, InputStream>> files);
}
