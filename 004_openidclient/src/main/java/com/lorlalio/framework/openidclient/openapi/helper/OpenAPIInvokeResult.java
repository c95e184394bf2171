/*
 * Holds the outcome of one OpenAPI call: either a response body (text treated as JSON, or raw
 * bytes) or a RequestErrorVO describing the failure, and success means only that no error is set.
 * Static builders create results from an error code and message, from an error JSON body returned
 * by the API, from a thrown exception, or from the raw body. Typed accessors parse the JSON text
 * on demand and cache the parsed JSONObject and JSONArray. On failure, isAccessTokenExpired
 * detects the expired-token code, and asException and toErrorString turn the error items and node
 * ID into an exception message.
 */
package com.lorlalio.framework.openidclient.openapi.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.openidclient.exception.ApplicationRuntimeException;
import com.lorlalio.framework.openidclient.openapi.constants.OpenAPIStatusCodes;
import com.lorlalio.framework.openidclient.openapi.constants.OpenAPIURLConstants;
import com.lorlalio.framework.openidclient.pub.RequestErrorItemVO;
import com.lorlalio.framework.openidclient.pub.RequestErrorVO;
import com.lorlalio.framework.openidclient.view.JSONStringView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OpenAPIInvokeResult{

    /**
     * The only success flag: null means success, so a result that holds an exception but no error
     * still counts as successful.
     */
    protected RequestErrorVO error;
    /**
     * Holds the trimmed response text, the raw byte array, or null; no method of this class
     * changes it after construction, which keeps the cached parses valid.
     */
    protected Object invokeResultData;
    /**
     * Set to json for text bodies and bin for byte arrays; left null otherwise.
     */
    protected String resultDataType;

    /**
     * Lazy cache filled by getJSONObjectResult; jsonArray plays the same role for
     * getJSONArrayResult, and the two are independent of each other.
     */
    protected JSONObject jsonObject;
    protected JSONArray jsonArray;

    protected Throwable exception;

    protected String nodeID;

    /**
     * Stays -1 until setResponseHttpStatusCode is called, so -1 means no status was recorded.
     */
    protected int responseHttpStatusCode = -1;

    public OpenAPIInvokeResult()
    {

    }

    /**
     * Only String and byte[] bodies are kept; any other type, like null, leaves the data null, so
     * every accessor returns null or an empty list.
     */
    public OpenAPIInvokeResult(Object resultData)
    {
        if(resultData!=null)
        {
            if(resultData instanceof String)
            {
                this.invokeResultData=resultData.toString().trim();
                this.resultDataType=OpenAPIURLConstants.API_Parameter_Type_Json;
            }
            else if(resultData instanceof byte[]){
                this.invokeResultData=resultData;
                this.resultDataType="bin";
            }
        }
    }

    public RequestErrorVO getError() {
        return error;
    }

    public void setError(RequestErrorVO error) {
        this.error = error;
    }

    /**
     * Also returns null for byte bodies, which is how the JSON accessors skip binary data.
     */
    public String getStringResult()
    {
        if(this.invokeResultData==null)
        {
            return null;
        }
        if(this.invokeResultData instanceof String)
        {
            return (String) this.invokeResultData;
        }
        return null;
    }

    public int getResponseHttpStatusCode() {
        return responseHttpStatusCode;
    }

    /**
     * Returns this so the call can be chained with setNodeID.
     */
    public OpenAPIInvokeResult setResponseHttpStatusCode(int responseHttpStatusCode) {
        this.responseHttpStatusCode = responseHttpStatusCode;
        return this;
    }

    public JSONObject getJSONObjectResult()
    {
        if(this.invokeResultData==null)
        {
            return null;
        }
        // Parses only once; if the parse yields null, the cache stays empty and the next call
        // parses again.
        if(this.jsonObject==null)
        {
            String jsonString=this.getStringResult();
            if(jsonString!=null)
            {
                this.jsonObject=JSONObject.parseObject(jsonString);
            }
        }
        return this.jsonObject;
    }

    public <T> T getObjectResult(Class<T> clz)
    {
        if(this.invokeResultData==null)
        {
            return null;
        }
        // Not cached: each call parses the text again into a new object of type clz.
        String jsonString=this.getStringResult();
        if(jsonString!=null)
        {
            return JSONObject.parseObject(jsonString,clz);
        }
        return null;
    }

    public JSONArray getJSONArrayResult()
    {
        if(this.invokeResultData==null)
        {
            return null;
        }
        if(this.jsonArray ==null)
        {
            String jsonString=this.getStringResult();
            if(jsonString!=null)
            {
                this.jsonArray=JSONArray.parseArray(jsonString);
            }
        }
        return this.jsonArray;
    }

    /**
     * Never returns null: absent data, binary data and a null parse all give a new empty list.
     */
    public <T> List<T> getArrayListResult(Class<T> clz)
    {
        if(this.invokeResultData==null)
        {
            return new ArrayList<T>();
        }
        String jsonString=this.getStringResult();
        if(jsonString!=null)
        {
            List<T> list=JSONArray.parseArray(jsonString,clz);
            if(list!=null)
            {
                return list;
            }
        }
        return new ArrayList<T>();
    }

    public byte[] getBytesResultData()
    {
        if(this.invokeResultData==null)
        {
            return null;
        }
        if(this.invokeResultData instanceof byte[])
        {
            return (byte[])this.invokeResultData;
        }
        return null;
    }

    public boolean isSuccess()
    {
        return this.error==null;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public String getNodeID() {
        return nodeID;
    }

    public OpenAPIInvokeResult setNodeID(String nodeID) {
        this.nodeID = nodeID;
        return this;
    }

    /**
     * Wraps a single error item with the given code and message; no data is set, and isSuccess
     * returns false.
     */
    public static OpenAPIInvokeResult buildAPIInvokeErrorResult(Integer errorCode,String message)
    {
        OpenAPIInvokeResult apiInvokeResult=new OpenAPIInvokeResult();
        RequestErrorItemVO requestErrorItemVO=new RequestErrorItemVO();
        requestErrorItemVO.setCode(errorCode);
        requestErrorItemVO.setMessage(message);
        RequestErrorVO requestErrorVO=new RequestErrorVO(requestErrorItemVO);
        apiInvokeResult.setError(requestErrorVO);
        return apiInvokeResult;
    }
    /**
     * Same single-item error, with the throwable also stored so callers can read it back through
     * getException.
     */
    public static OpenAPIInvokeResult buildAPIInvokeErrorResult(Integer errorCode,String message,Throwable throwable)
    {
        OpenAPIInvokeResult apiInvokeResult= OpenAPIInvokeResult.buildAPIInvokeErrorResult(errorCode,message);
        apiInvokeResult.setException(throwable);
        return apiInvokeResult;
    }

    /**
     * Turns an error body from the API into a result. Any parse failure, including the null case
     * below, is caught and replaced by one item with code 10007 whose detail quotes the raw body,
     * so the result is always a failure.
     */
    public static OpenAPIInvokeResult buildAPIInvokeErrorResult(String errorJSONString)
    {
        OpenAPIInvokeResult apiInvokeResult=new OpenAPIInvokeResult();
        try {
            RequestErrorVO requestErrorVO = JSON.toJavaObject(JSON.parseObject(errorJSONString), RequestErrorVO.class);
            // An empty body parses to null, which must not pass for success.
            apiInvokeResult.setError(Objects.requireNonNull(requestErrorVO));
        }
        catch (Exception e)
        {
            RequestErrorItemVO requestErrorItemVO=new RequestErrorItemVO();
            requestErrorItemVO.setCode(OpenAPIStatusCodes.API_INVOKE_ILLEGAL_ERROR_MESSAGE);
            requestErrorItemVO.setMessage("API返回的错误消息格式不合法!");
            requestErrorItemVO.setDetail("[Returned errorJSONString]:"+errorJSONString);
            RequestErrorVO requestErrorVO=new RequestErrorVO(requestErrorItemVO);
            apiInvokeResult.setError(requestErrorVO);
        }
        return apiInvokeResult;
    }

    /**
     * e must be non-null because its message is read; a null message is passed straight to
     * RequestErrorVO.buildBusinessError.
     */
    public static OpenAPIInvokeResult buildAPIInvokeResultFromException(Throwable e)
    {
        OpenAPIInvokeResult apiInvokeResult=new OpenAPIInvokeResult();
        apiInvokeResult.setException(e);
        apiInvokeResult.setError(RequestErrorVO.buildBusinessError(e.getMessage()));
        return apiInvokeResult;
    }

    /**
     * Delegates to the one-argument constructor, so data that is neither String nor byte[] is
     * dropped and the result still reports success.
     */
    public static OpenAPIInvokeResult buildAPIInvokeSuccessResult(Object  invokeResultData)
    {
        return new OpenAPIInvokeResult(invokeResultData);
    }

    /**
     * 是否非法TOKEN错误
     * @return
     */
    public boolean isAccessTokenExpired()
    {
        if(this.isSuccess())
        {
            return false;
        }
        RequestErrorVO requestError=this.getError();
        if(requestError==null)
        {
            return false;
        }
        List<RequestErrorItemVO> errors = requestError.getErrors();
        if(errors==null||errors.size()==0)
        {
            return false;
        }
        // Only the first error item is examined, so an expired-token code in a later item is not
        // detected; the equals call on the constant returns false for a null code.
        RequestErrorItemVO errorItem=errors.get(0);
        if(errorItem==null)
        {
            return false;
        }
        //OPENAPI 开放平台规定的非法TOKEN或过期TOKEN时，OPENAPI接口返回的错误码
        return OpenAPIStatusCodes.API_REQUEST_TOKEN_EXPIRED.equals(errorItem.getCode());
    }

    /**
     * 生成JSON数据视图
     * @return
     */
    public  JSONStringView toJsonDataView()
    {
        // A successful binary result yields a view over null, because getStringResult returns null
        // for bytes.
        if(this.isSuccess())
        {
            return new JSONStringView(this.getStringResult());
        }
        else
        {
            throw this.asException("OpenAPI调用发生异常");
        }
    }

    /**
     * 错误处理
     * @param msg
     * @return
     */
    public  ApplicationRuntimeException asException(String msg) {
        // Returns null, not an exception, on success, so callers must check isSuccess first, as
        // toJsonDataView does.
        if (this.isSuccess()) {
            return null;
        }
        List<RequestErrorItemVO> errors = this.error.getErrors();
        // With items, the message is the full toErrorString text including the node ID; with no
        // items, it is msg alone, without the node ID.
        if (errors != null && errors.size() > 0) {
            return new ApplicationRuntimeException(this.toErrorString(msg));
        } else {
            return new ApplicationRuntimeException(msg);
        }
    }

    /**
     * 生成错误输出
     */
    public  String toErrorString(String error_title) {
        // Requires a non-null error, since nothing here checks isSuccess. Example: title Fail, a
        // null node ID and one item with code 10005, message x and no detail give
        // Fail[NodeID=null]-1-[10005:x].
        error_title=error_title+"[NodeID="+this.getNodeID()+"]";
        List<RequestErrorItemVO> errors=this.error.getErrors();
        if(errors!=null&&errors.size()>0)
        {
            StringBuilder detailMsg=new StringBuilder(256);
            int size=errors.size();
            RequestErrorItemVO errorItemVO;
            for(int i=0;i<size;i++)
            {
                errorItemVO=errors.get(i);
                // Items are numbered from 1 in the form -n-[code:message]; a detail, when present,
                // is added inside the brackets, as in -1-[10005:x:d].
                detailMsg.append("-").append(i+1).append("-")
                         .append("[").append(errorItemVO.getCode()).append(":").append(errorItemVO.getMessage());
                String errorItemDetailMsg=errorItemVO.getDetail();
                if(errorItemDetailMsg!=null)
                {
                    detailMsg.append(":").append(errorItemDetailMsg);
                }
                detailMsg.append("]");
            }
            return error_title+detailMsg.toString();
        }
        else
        {
            return error_title;
        }
    }

}
