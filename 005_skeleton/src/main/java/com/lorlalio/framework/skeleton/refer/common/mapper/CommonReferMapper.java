/*
 * MyBatis mapper for reference data: setting a row's data status, looking up reference entities,
 * audit info for a user code, table names in a database, and defdoc entries scoped by tenant. The
 * SQL is bound outside this interface through the @Param names, so renaming a parameter means
 * changing the statement as well.
 */
package com.lorlalio.framework.skeleton.refer.common.mapper;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CommonReferMapper {

	void updateDataStatus(@Param("tableName") String tableName,
                          @Param("pkId") String pkId);

	JSONArray getReferEntity(@Param("parameter") String parameter,
                             @Param("databaseName") String databaseName,
                             @Param("tableName") String tableName,
                             @Param("valueId") String valueId);

	JSONArray getAuditInfoEntity(@Param("userCode") String userCode);

	List<String> queryTables(@Param("databaseName") String databaseName,
                             @Param("tableName") String tableName,
                             @Param("dbType") String dbType);

	JSONArray getReferDefdocEntity(@Param("parameter") String parameter,
                                 @Param("valueId") String valueId,
				 				@Param("tenantId") Long tenantId);
}
