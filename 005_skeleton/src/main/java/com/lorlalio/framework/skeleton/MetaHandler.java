/*
 * Fills audit and default columns whenever MyBatis-Plus inserts or updates a row through the
 * `MetaObjectHandler` hooks. On insert it settles the primary key first, generating one if absent,
 * and links attachments to that key. It then fills in the tenant, creator, creation time and
 * default flag values. On update it stamps the updater, time and sync flag. For a map parameter it
 * repeats those three values on every nested `BaseEntity`. User and tenant values are read from
 * `InvocationInfoProxy`.
 */
package com.lorlalio.framework.skeleton;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.lorlalio.foundation.file.api.IAttachmentApi;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.skeleton.template.BaseEntity;
import com.lorlalio.support.idworker.api.IKeyGeneratorApi;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.reflection.MetaObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties
public class MetaHandler implements MetaObjectHandler {
	
	/**
	 * Marker user code: when the create or update user-code field holds this value, both user
	 * codes are cleared to "" instead of being filled from the context.
	 */
	private static final String SUBTABLE_OPERATE_USER = "subtable_operate_user";
	
	/**
	 * Optional beans: `insertFill` uses `keyGeneratorApi` only when `id` is null, and uses
	 * `attachmentApi` only when `attachIds` is a non-empty list.
	 */
	@Autowired(required = false)
	private IKeyGeneratorApi keyGeneratorApi;
	
	@Autowired(required = false)
	private IAttachmentApi attachmentApi;

	@Override
	public void insertFill(MetaObject object) {
		Object primaryKey = getFieldValByName("id", object);
		// The key has to be known before attachments are linked, so a supplied id of any type is
		// normalised through its string form, e.g. Integer 42 -> "42" -> 42L.
		Long pkId = 0L;
		if (primaryKey == null) {
			pkId = keyGeneratorApi.generateKey();
			setFieldValByName("id", pkId, object);
		} else {
			pkId = Long.parseLong(primaryKey+"");
		}
		// `attachIds` is read as a list of Long. Null or an empty list skips the attachment
		// update.
		Object attachObject = getFieldValByName("attachIds", object);
		if (attachObject != null) {
			List<Long> attachIds = (List<Long>)attachObject;
			if (attachIds.size() > 0) {
				attachmentApi.updateAttachRef(pkId, attachIds);
			}
		}
		// The tenant is filled only when the entity has none and the context provides one;
		// otherwise the field stays as it is.
		if(getFieldValByName("tenantId", object) == null) {
			Long tenantId = InvocationInfoProxy.getTenantid();
			if(tenantId != null) {
				setFieldValByName("tenantId", tenantId, object);
			}
		}
		String userCode = InvocationInfoProxy.getUsercode();
		Object createUserCode = getFieldValByName("createUserCode", object);
		// An explicit creator always wins. A blank context user leaves `createUserCode` null.
		if(null == createUserCode && StringUtils.isNotBlank(userCode)) {
			setFieldValByName("createUserCode", userCode, object);
		} else if(SUBTABLE_OPERATE_USER.equals(createUserCode)){
			setFieldValByName("createUserCode", "", object);
			setFieldValByName("updateUserCode", "", object);
		}
		if(null == getFieldValByName("createTime", object)) {
			setFieldValByName("createTime", new Date(), object);
		}
		if(null == getFieldValByName("billState", object)) {
			setFieldValByName("billState", 0, object);
		}
		// `dr` and `syncEsFlag` are reset to 0 on every insert, even if set, while `billState` and
		// `version` are only defaulted when null.
		setFieldValByName("dr", 0, object);
		setFieldValByName("syncEsFlag", 0, object);
		if(null == getFieldValByName("version", object)) {
			setFieldValByName("version", 1, object);
		}
	}
	
	
	@Override
	public void updateFill(MetaObject object) {
		String userCode = InvocationInfoProxy.getUsercode();
		// One timestamp is taken so the row and all nested entities get the same `updateTime`.
		Date updateTime = new Date();
		Object updateUserCode = getFieldValByName("updateUserCode", object);
		if(null == updateUserCode && StringUtils.isNotBlank(userCode)) {
			setFieldValByName("updateUserCode", userCode, object);
		} else if(SUBTABLE_OPERATE_USER.equals(updateUserCode)){
			setFieldValByName("createUserCode", "", object);
			setFieldValByName("updateUserCode", "", object);
		}
		// `updateTime` and `syncEsFlag` are overwritten on every update, regardless of their
		// current values.
		setFieldValByName("updateTime", updateTime, object);
		setFieldValByName("syncEsFlag", 0, object);
		//如果是update，更新下级实体的修改人(updateUserCode)、时间(updateTime)和同步标志(syncEsFlag)。
		try{
			// Propagation runs only when the filled object is a HashMap. Each BaseEntity value whose
			// class name contains "Entity" gets the same user code, time and flag through the
			// BaseEntity setters; null and other values are skipped. Any exception ends the loop
			// without failing the update.
			HashMap<String, Object> orignalMap = (HashMap)object.getOriginalObject();
            for (String key : orignalMap.keySet()) {
                if (object.getValue(key) instanceof BaseEntity && object.getValue(key).getClass().toString().contains("Entity")) {
                    Class<?> sClass = BaseEntity.class;
                    Method updateUserCodeMethod = sClass.getDeclaredMethod("setUpdateUserCode", String.class);
                    updateUserCodeMethod.invoke(object.getValue(key),userCode);
                    Method updateTimeMethod = sClass.getDeclaredMethod("setUpdateTime", Date.class);
                    updateTimeMethod.invoke(object.getValue(key), updateTime);
                    Method syncEsFlagMethod = sClass.getDeclaredMethod("setSyncEsFlag", Integer.class);
                    syncEsFlagMethod.invoke(object.getValue(key), 0);
                }
            }
		}catch (Exception e) {
			
		}

	}
	
}
