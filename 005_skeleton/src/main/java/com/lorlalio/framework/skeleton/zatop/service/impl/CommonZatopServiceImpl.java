/*
 * Assembles a bill-detail JSON with three keys: "fields" for the main record, "lists" for child
 * tables and "attachments". It reads entity metadata, the physical table columns, bill rows and
 * the attachment API. After each part is built, a hook bean chosen by obtainBusinessService
 * receives it, and the hook's return value is what gets stored. For the main and child tables,
 * only metadata attributes whose column exists in the table are selected, aliased to their
 * attribute names. Each value is then formatted by data type and emitted as an {id, name, value}
 * object. The bill id must parse as a long, because every hook call parses it.
 */
package com.lorlalio.framework.skeleton.zatop.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.foundation.file.api.IAttachmentApi;
import com.lorlalio.foundation.file.vo.AttachmentVO;
import com.lorlalio.foundation.metadata.api.IMdApi;
import com.lorlalio.foundation.metadata.api.IMdAttributeApi;
import com.lorlalio.foundation.metadata.api.IMdClassApi;
import com.lorlalio.foundation.metadata.vo.MdAttributeVO;
import com.lorlalio.foundation.metadata.vo.MdClassVO;
import com.lorlalio.foundation.metadata.vo.MdReferVO;
import com.lorlalio.framework.core.response.CommonResponse;
import com.lorlalio.framework.core.util.EnvironmentTools;
import com.lorlalio.framework.skeleton.billState.mapper.CommonUpdateBillStateMapper;
import com.lorlalio.framework.skeleton.fields.mapper.CommenQueryFieldsMapper;
import com.lorlalio.framework.skeleton.refer.util.ContextUtil;
import com.lorlalio.framework.skeleton.refer.util.ReferObjectUtil;
import com.lorlalio.framework.skeleton.zatop.param.QueryZatopBillParam;
import com.lorlalio.framework.skeleton.zatop.service.ICommonZatopBusinessService;
import com.lorlalio.framework.skeleton.zatop.service.ICommonZatopService;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CommonZatopServiceImpl implements ICommonZatopService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private IAttachmentApi attachmentApi;

    @Autowired
    private EnvironmentTools environmentTools;

    @Autowired
    private IMdApi mdApi;

    @Autowired
    private HttpServletRequest request;

    @Autowired
    private CommonUpdateBillStateMapper mapper;

    @Autowired
    private CommenQueryFieldsMapper commenQueryFieldsMapper;

    @Autowired
    private IMdAttributeApi mdAttributeApi;

    @Autowired
    private IMdClassApi mdClassApi;

    /**
     * Falls back to "mysql" when the property is absent. It is passed to queryTableAttrList for
     * both the main and the child tables.
     */
    @Value("${database.dbtype:mysql}")
    private String dbType;

    @Override
    public JSONObject queryBillDetail(QueryZatopBillParam queryBillDetailParam) {

        JSONObject  result = new JSONObject();
        //获取到不同单据的业务类
        ICommonZatopBusinessService commonZatopBusinessService =  obtainBusinessService(queryBillDetailParam.getMetadataId());
        //头信息
        List<String> columnList = mapper.queryTableAttrList(queryBillDetailParam.getTableName(), dbType);
        // Acts as a set of the table's real column names. A null or empty column list leaves it
        // empty, so no attribute is selected and "fields" holds only what addFields returns.
        Map<String,String> columnMap = new HashMap<>();
        if (columnList != null && columnList.size() > 0){
            for (String column : columnList){
                columnMap.put(column,column);
            }
        }
        JSONArray fields = new JSONArray();
        // If this call is not successful, fields stays empty. addFields below still runs.
        CommonResponse<List<MdAttributeVO>> attributeResponse = mdAttributeApi.queryMainAttributeList(queryBillDetailParam.getMetadataId());
        if (attributeResponse.isSuccess()){
            // Keyed by attribute name, so a later duplicate name overwrites an earlier one.
            // Iteration follows HashMap order, not metadata order, so the output field order is
            // unspecified.
            Map<String,MdAttributeVO> attributeMap = new HashMap<>();
            List<MdAttributeVO> mdAttributeVos = attributeResponse.getData();
            StringBuffer paramBuffer = new StringBuffer("");
            if (mdAttributeVos != null && mdAttributeVos.size() > 0){
                for (MdAttributeVO mdAttributeVo : mdAttributeVos){
                    attributeMap.put(mdAttributeVo.getAttributeName(),mdAttributeVo);
                    if (columnMap.containsKey(mdAttributeVo.getColumnName())){
                        // For example, column bill_code with attribute billCode appends
                        // "`bill_code` as `billCode`,". Rows therefore come back keyed by
                        // attribute name.
                        paramBuffer.append("`"+mdAttributeVo.getColumnName()+"`").append(" as ").append("`"+mdAttributeVo.getAttributeName()+"`").append(",");
                    }
                }
                // Skips the query when no attribute matched a column. Without this check, an empty
                // select list would be sent.
                if (StringUtils.isNotBlank(paramBuffer)){
                    // Drops the trailing comma left by the loop.
                    String parameter = paramBuffer.substring(0,paramBuffer.length()-1);
                    JSONObject jsonObject = mapper.queryBillDetail(queryBillDetailParam.getTableName(),parameter,queryBillDetailParam.getBillId());
                    //处理单据数据
                    jsonObject =  commonZatopBusinessService.dealBillData(Long.parseLong(queryBillDetailParam.getBillId()),jsonObject);
                    // Every attribute yields a field, including those with no matching column.
                    // Their value is null.
                    for (String key : attributeMap.keySet()){
                        MdAttributeVO mdAttributeVO = attributeMap.get(key);
                        Object value = jsonObject.get(key);
                        JSONObject field = new JSONObject();
                        field.put("id",key);
                        field.put("name",mdAttributeVO.getDisplayName());
                        if (jsonObject.get(key) != null){
                            // Values that are already strings pass through.
                            // SimpleDateFormat.format accepts a Date or a Number (epoch millis),
                            // so a value of 0 becomes "1970-01-01 00:00:00" in the default time
                            // zone. Any other type throws IllegalArgumentException.
                            if ("datetime".equals(mdAttributeVO.getDataType()) && !(value instanceof String)){
                                value =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
                            }
                            else if ("date".equals(mdAttributeVO.getDataType()) && !(value instanceof String)){
                                value = new SimpleDateFormat("yyyy-MM-dd").format(value);
                            }else if ("long".equals(mdAttributeVO.getDataType()) && !(value instanceof String) && StringUtils.isNotBlank(mdAttributeVO.getReferCode())){
                                try {
                                    JSONArray jArray = ReferObjectUtil.getReferEntityValue(value.toString(),mdAttributeVO.getReferCode());
                                    if (jArray != null && jArray.size() > 0){
                                        JSONObject json = (JSONObject) jArray.get(0);
                                        value =json.get("name") != null ? json.get("name").toString():"";
                                    }
                                }catch (Exception e){
                                }
                            }
                        }
                        field.put("value",value);
                        fields.add(field);
                    }
                }
            }
        }
        //添加字段
        fields = commonZatopBusinessService.addFields(Long.parseLong(queryBillDetailParam.getBillId()),fields);
        result.put("fields",fields);
        //子表
        JSONArray lists = new JSONArray();
        //根据父类Id查询子类信息
        CommonResponse<List<MdClassVO>> classChildrenResponse = mdClassApi.findAllByParentEntityId(queryBillDetailParam.getMetadataId());
        // Each child metadata class yields one list entry, even when it has no rows. In that case
        // its "items" is empty.
        if (classChildrenResponse.isSuccess() && classChildrenResponse.getData() != null && classChildrenResponse.getData().size() > 0){
            List<MdClassVO> classChildren = classChildrenResponse.getData();
            for (MdClassVO mdClassVO : classChildren){
                JSONObject list = new JSONObject();
                list.put("listId",mdClassVO.getMainAttributeField());
                list.put("listName",mdClassVO.getDisplayName());
                JSONArray items = new JSONArray();
                List<String> columnChildrenList = mapper.queryTableAttrList(mdClassVO.getTableName(), dbType);
                Map<String,String> columnChildrenMap = new HashMap<>();
                if (columnChildrenList != null && columnChildrenList.size() > 0){
                    for (String column : columnChildrenList){
                        columnChildrenMap.put(column,column);
                    }
                }
                // Child attributes are looked up by the child class id, not by the main metadata
                // id.
                CommonResponse<List<MdAttributeVO>> attributeChildrenResponse = mdAttributeApi.queryMainAttributeList(mdClassVO.getId());
                if (attributeChildrenResponse.isSuccess()){
                    Map<String,MdAttributeVO> attributeMap = new HashMap<>();
                    List<MdAttributeVO> mdAttributeVos = attributeChildrenResponse.getData();
                    StringBuffer paramBuffer = new StringBuffer("");
                    // Stays "" when no attribute is flagged as a foreign key. In that case the
                    // query below gets an empty condition.
                    String param = "";
                    if (mdAttributeVos != null && mdAttributeVos.size() > 0){
                        for (MdAttributeVO mdAttributeVo : mdAttributeVos){
                            attributeMap.put(mdAttributeVo.getAttributeName(),mdAttributeVo);
                            if (columnChildrenMap.containsKey(mdAttributeVo.getColumnName())){
                                paramBuffer.append("`"+mdAttributeVo.getColumnName()+"`").append(" as ").append("`"+mdAttributeVo.getAttributeName()+"`").append(",");
                            }
                            // When several attributes are flagged, the last one wins. For example,
                            // column contract_id with bill id 123 gives "dr = 0 and
                            // contract_id=123".
                            if (mdAttributeVo.getForeignKeyFlag()) {
                                param = "dr = 0 and " + mdAttributeVo.getColumnName() + "=" + Long.parseLong(queryBillDetailParam.getBillId());
                            }
                        }
                        if (StringUtils.isNotBlank(paramBuffer)){
                            String parameter = paramBuffer.substring(0,paramBuffer.length()-1);
                            // This query takes the database name from the request, while the
                            // column listing above used dbType.
                            JSONArray childrenData = commenQueryFieldsMapper.queryBillInfoByProperty(queryBillDetailParam.getDatabaseName(), mdClassVO.getTableName(),parameter.toString() ,param);
                            // Each child row becomes an array of field objects, so "items" is an
                            // array of arrays.
                            for (Object object : childrenData){
                                JSONObject jsonObject = (JSONObject) object;
                                JSONArray children = new JSONArray();
                                for (String key : attributeMap.keySet()){
                                    MdAttributeVO mdAttributeVO = attributeMap.get(key);
                                    Object value = jsonObject.get(key);
                                    JSONObject field = new JSONObject();
                                    field.put("id",key);
                                    field.put("name",mdAttributeVO.getDisplayName());
                                    if (jsonObject.get(key) != null){
                                        // Uses the same date, datetime and reference formatting as
                                        // the main record.
                                        if ("datetime".equals(mdAttributeVO.getDataType()) && !(value instanceof String)){
                                            value =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
                                        }
                                        else if ("date".equals(mdAttributeVO.getDataType()) && !(value instanceof String)){
                                            value =new SimpleDateFormat("yyyy-MM-dd").format(value);
                                        }else if ("long".equals(mdAttributeVO.getDataType()) && !(value instanceof String) && StringUtils.isNotBlank(mdAttributeVO.getReferCode())){
                                            try{
                                                JSONArray jArray = ReferObjectUtil.getReferEntityValue(value.toString(),mdAttributeVO.getReferCode());
                                                if (jArray != null && jArray.size() > 0){
                                                    JSONObject json = (JSONObject) jArray.get(0);
                                                    value =json.get("name") != null ? json.get("name").toString():"";
                                                }
                                            }catch (Exception e){
                                            }
                                        }
                                    }
                                    field.put("value",value);
                                    children.add(field);
                                }
                                items.add(children);
                            }
                        }
                    }
                }
                list.put("items",items);
                lists.add(list);
            }
        }
        // The hook receives every child list at once and may add, drop or reshape entries.
        lists = commonZatopBusinessService.dealBillChildrenData(Long.parseLong(queryBillDetailParam.getBillId()),lists);
        result.put("lists",lists);



        //附件

        JSONArray attachments = new JSONArray();
        // Attachments are matched by bill id, bill type code and source type. The last filter is
        // passed as null.
        CommonResponse<List<AttachmentVO>> attachmentResponse = attachmentApi.queryListBySourceId(Long.parseLong(queryBillDetailParam.getBillId()),queryBillDetailParam.getBillTypeCode(), queryBillDetailParam.getSourceType(), null);
        if (attachmentResponse.isSuccess() && attachmentResponse.getData() != null && attachmentResponse.getData().size() > 0){
            List<AttachmentVO> attachmentVOS = attachmentResponse.getData();
            for (AttachmentVO attachmentVO : attachmentVOS){
                JSONObject attachment = new JSONObject();
                attachment.put("fileId",attachmentVO.getId());
                attachment.put("fileName",attachmentVO.getFileName());
                String fileType = "";
                // The extension is the text after the last dot, so "report.final.pdf" gives "pdf".
                // A name without a dot gives "".
                if (attachmentVO.getFileName().contains(".")){
                    fileType = attachmentVO.getFileName().substring(attachmentVO.getFileName().lastIndexOf('.') + 1);
                }
                attachment.put("fileType",fileType);
                // The preview link is the host from EnvironmentTools followed by a fixed path
                // carrying the file id.
                String fileUrl = environmentTools.getBaseHost() + "ejc-file-web/attachment/filePreview?fileId=" + attachmentVO.getId();
                attachment.put("fileUrl",fileUrl);
                attachment.put("uploadUserId",attachmentVO.getCreateUserCode());
                attachment.put("uploadUserName",attachmentVO.getCreateUserName());
                attachments.add(attachment);
            }
        }
        // Unlike the other hooks, this one also receives the source type.
        attachments = commonZatopBusinessService.dealBillAttachmentsData(Long.parseLong(queryBillDetailParam.getBillId()),queryBillDetailParam.getSourceType(),attachments);
        result.put("attachments",attachments);
        return result;
    }

    /**
     * 首个字母变成小写
     */
    public static String toLowerCaseFirstOne(String param) {
        // For example, "ContractZatop" becomes "contractZatop", and an already lowercase first
        // letter returns the input unchanged. An empty string throws
        // StringIndexOutOfBoundsException at charAt(0).
        if (Character.isLowerCase(param.charAt(0))) {
            return param;
        } else {
            return Character.toLowerCase(param.charAt(0)) + param.substring(1);
        }
    }

    /**
     * 获取业务服务类
     */
    private ICommonZatopBusinessService obtainBusinessService(Long metadataId){
        // Chooses the hook bean by naming convention from the entity metadata.
        CommonResponse<MdReferVO> mdClassResponse = mdApi.queryMetadataById(metadataId);
        if (mdClassResponse.isSuccess()){
            MdReferVO mdClassVo = mdClassResponse.getData();
            // For example, entity "ContractEntity" yields bean name "contractZatop". replace
            // changes every "Entity" in the name, not only a suffix.
            String serviceName = toLowerCaseFirstOne(mdClassVo.getEntityName().replace("Entity","Zatop"));

            ICommonZatopBusinessService businessService = null;
            try {
                // If looking up the derived name throws, the default pass-through bean is used
                // instead.
                businessService = ContextUtil.getBean(serviceName,ICommonZatopBusinessService.class);
            }catch (Exception e){
                businessService =  ContextUtil.getBean("defaultZatopBusinessService",ICommonZatopBusinessService.class);
            }
            return businessService;

        }
        // A failed metadata response also falls back to the default bean, so the caller always
        // gets a hook to call.
        return ContextUtil.getBean("defaultZatopBusinessService",ICommonZatopBusinessService.class);
    }

}
