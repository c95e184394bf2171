/*
 * Builds Elasticsearch searches for the entity type bound by a subclass, using the entity's table
 * name as the index name, and turns a QueryParam into one bool query. Each public method repeats
 * the same steps: typed field conditions that must all hold, optional free text matched against
 * the fuzzy fields, sort fields, then a timeout. selectCount returns the exact hit count.
 * selectList calls selectCount first to size a request that returns every match. selectPage
 * fetches one 1-based page into the given page object. Each search is retried once on IOException
 * before a BusinessException is raised.
 */
package com.lorlalio.framework.skeleton.template.es;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.lorlalio.framework.core.exception.BusinessException;
import com.lorlalio.framework.core.response.Parameter;
import com.lorlalio.framework.core.response.QueryParam;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class BaseEsQueryDao<T> implements IBaseEsQueryDao<T> {

    //超时时间
    private static final Integer QUERY_TIMEOUT = 60;

    /**
     * Sort keyword. An order value that equals this after lowercasing sorts ascending, and any
     * other value sorts descending.
     */
    private static final String ASC = "asc";

    //注入ES客户端
    @Autowired(required = false)
    private RestHighLevelClient client;

    /**
     * 获取泛型的Class对象
     * @return Class<T>
     */
    private Class<T> getTClass() {
        // T is read from the generic superclass, so this works only on an instance of a subclass
        // declared as extending BaseEsQueryDao with a concrete type argument. The first type
        // argument is taken.
        return (Class<T>)((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * 根据查询参数统计总记录数
     * @param queryParam  查询参数
     */
    @Override
    public Long selectCount(QueryParam queryParam){
        // Returned only after a search succeeds; if the retry also fails, an exception is thrown
        // instead of this zero.
        Long total = 0L;
        TableInfo tableInfo = TableInfoTool.initTableInfo(getTClass());
        // The entity's table name is reused as the Elasticsearch index name, so each entity maps
        // to one index.
        String index = tableInfo.getTableName();
        // 构建查询对象
        SearchRequest searchRequest = new SearchRequest(index);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // Keys are field names and values carry an operator type. An empty map adds no conditions,
        // and the empty bool then matches every document.
        Map<String, Parameter> paramMap = queryParam.getParams();
        //总条件，将组合条件和模糊条件 放入总条件中
        BoolQueryBuilder mainBool = QueryBuilders.boolQuery();

        // 组合条件（等于）
        BoolQueryBuilder equalBool = QueryBuilders.boolQuery();
        // 模糊条件
        BoolQueryBuilder likeBool = null;

        QueryBuilder condition = null;
        // 拼接条件
        for (Map.Entry<String, Parameter> entry : paramMap.entrySet()) { // 迭代entrys
            Parameter param = entry.getValue();
            // Reset for each entry so that an unrecognised type leaves no condition from the
            // previous entry and the entry is skipped.
            condition = null;

            // Type strings are compared case-sensitively, so "EQ" matches no branch and that entry
            // is dropped.
            if("eq".equals(param.getType())){ // 等于
                condition = QueryBuilders.termQuery(entry.getKey(),param.getValue());
            } else if("like".equals(param.getType())){ // 模糊
                // Analyzed full-text match on this one field, separate from the searchText match
                // that spans the fuzzy fields.
                condition = QueryBuilders.matchQuery(entry.getKey(), param.getValue());
            } else if("in".equals(param.getType())){ // 包含
                // A comma-separated value becomes a terms query: "a,b,c" matches a document whose
                // field equals any of a, b or c.
                condition = QueryBuilders.termsQuery(entry.getKey(), param.getValue().toString().split(","));
            } else if("between".equals(param.getType())){ // from===to
                // The value must hold two comma-separated bounds: "10,20" gives 10 <= field <= 20.
                // A value with no comma makes dataArr[1] throw ArrayIndexOutOfBoundsException.
                String[] dataArr = param.getValue().toString().split(",");
                condition = QueryBuilders.rangeQuery(entry.getKey()).from(dataArr[0]).to(dataArr[1]).includeLower(true).includeUpper(true);
            } else if("gt".equals(param.getType())){ // >
                condition = QueryBuilders.rangeQuery(entry.getKey()).gt(param.getValue());
            } else if ("ge".equals(param.getType())){ // >=
                condition = QueryBuilders.rangeQuery(entry.getKey()).gte(param.getValue());
            } else if ("lt".equals(param.getType())){ // <
                condition = QueryBuilders.rangeQuery(entry.getKey()).lt(param.getValue());
            } else if ("le".equals(param.getType())){ // <=
                condition = QueryBuilders.rangeQuery(entry.getKey()).lte(param.getValue());
            }

            // 如果查询条件不为空，将查询条件加入组合类型中
            if(condition != null){
                // Every recognised condition is a must clause, so all typed conditions have to
                // hold together.
                equalBool.must(condition);
            }
        }
        //如果有模糊查询文本，将模糊查询参数拼入模糊条件中
        if(StringUtils.isNotBlank(queryParam.getSearchText())){
            // Built only when searchText has non-whitespace content. Blank text leaves likeBool
            // null, so no text clause is added.
            likeBool = new BoolQueryBuilder();
            List<String> fields = queryParam.getFuzzyFields();
            // Each fuzzy field adds a should clause. Because likeBool holds only should clauses, a
            // document needs at least one of these fields to match the text. The field list must
            // be non-null here.
            for(String field : fields){
                likeBool.should(QueryBuilders.matchQuery(field, queryParam.getSearchText()));
            }
        }
        //将两个条件组合添加进入总条件中
        if(likeBool != null){
            // Both sub-bools are required: all typed conditions and at least one fuzzy-field
            // match.
            mainBool.must(equalBool).must(likeBool);
        } else {
            mainBool.must(equalBool);
        }
        //设置排序参数
        Map<String, String> orderMap = queryParam.getOrderMap();
        // Each entry adds one sort in the map's iteration order, so the first key the map yields
        // becomes the primary sort.
        if(orderMap != null && !orderMap.isEmpty()){
            for(Map.Entry<String, String> entry : orderMap.entrySet()){
                // For example, "ASC" or "asc" sorts ascending, while "desc" or any other text
                // sorts descending.
                sourceBuilder.sort(new FieldSortBuilder(entry.getKey()).order(ASC.equals(entry.getValue().toLowerCase()) ? SortOrder.ASC : SortOrder.DESC));
            }
        }

        //设置查询条件
        sourceBuilder.query(mainBool);
        // 统计全部命中数（默认只统计到10000条）
        sourceBuilder.trackTotalHits(true);
        //设置超时时间
        sourceBuilder.timeout(new TimeValue(QUERY_TIMEOUT, TimeUnit.SECONDS));

        searchRequest.source(sourceBuilder);
        try {
            // Only the total is read from the response.
            total = client.search(searchRequest, RequestOptions.DEFAULT).getHits().getTotalHits().value;
        } catch (IOException e) {
            // One retry of the identical request. A second IOException is printed and wrapped in a
            // BusinessException that carries its message.
            try {
                total = client.search(searchRequest, RequestOptions.DEFAULT).getHits().getTotalHits().value;
            } catch (IOException e1) {
                e1.printStackTrace();
                throw new BusinessException("根据 参数map 条件，查询总记录数索引失败，MSG：" + e1.getMessage());
            }
        }
        return total;
    }


    /**
     * 根据参数 parammap 查询全部记录
     * @param queryParam
     * @return
     */
    @Override
    public List<T> selectList(QueryParam queryParam) {
        // Filled from the response hits; it stays empty when nothing matches.
        List<T> list = new ArrayList<>();
        TableInfo tableInfo = TableInfoTool.initTableInfo(getTClass());
        String index = tableInfo.getTableName();
        // 构建查询对象
        SearchRequest searchRequest = new SearchRequest(index);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // The query below is built exactly as in selectCount, so the count used for sizing
        // describes the same set of documents.
        Map<String, Parameter> paramMap = queryParam.getParams();
        //总条件，将组合条件和模糊条件 放入总条件中
        BoolQueryBuilder mainBool = QueryBuilders.boolQuery();

        // 组合条件（等于）
        BoolQueryBuilder equalBool = QueryBuilders.boolQuery();
        // 模糊条件
        BoolQueryBuilder likeBool = null;

        QueryBuilder condition = null;
        // 拼接条件
        for (Map.Entry<String, Parameter> entry : paramMap.entrySet()) { // 迭代entrys
            Parameter param = entry.getValue();
            condition = null;

            if("eq".equals(param.getType())){ // 等于
                condition = QueryBuilders.termQuery(entry.getKey(),param.getValue());
            } else if("like".equals(param.getType())){ // 模糊
                condition = QueryBuilders.matchQuery(entry.getKey(), param.getValue());
            } else if("in".equals(param.getType())){ // 包含
                condition = QueryBuilders.termsQuery(entry.getKey(), param.getValue().toString().split(","));
            } else if("between".equals(param.getType())){ // from===to
                String[] dataArr = param.getValue().toString().split(",");
                condition = QueryBuilders.rangeQuery(entry.getKey()).from(dataArr[0]).to(dataArr[1]).includeLower(true).includeUpper(true);
            } else if("gt".equals(param.getType())){ // >
                condition = QueryBuilders.rangeQuery(entry.getKey()).gt(param.getValue());
            } else if ("ge".equals(param.getType())){ // >=
                condition = QueryBuilders.rangeQuery(entry.getKey()).gte(param.getValue());
            } else if ("lt".equals(param.getType())){ // <
                condition = QueryBuilders.rangeQuery(entry.getKey()).lt(param.getValue());
            } else if ("le".equals(param.getType())){ // <=
                condition = QueryBuilders.rangeQuery(entry.getKey()).lte(param.getValue());
            }

            // 如果查询条件不为空，将查询条件加入组合类型中
            if(condition != null){
                equalBool.must(condition);
            }
        }
        //如果有模糊查询文本，将模糊查询参数拼入模糊条件中
        if(StringUtils.isNotBlank(queryParam.getSearchText())){
            likeBool = new BoolQueryBuilder();
            List<String> fields = queryParam.getFuzzyFields();
            for(String field : fields){
                likeBool.should(QueryBuilders.matchQuery(field, queryParam.getSearchText()));
            }
        }
        //将两个条件组合添加进入总条件中
        if(likeBool != null){
            mainBool.must(equalBool).must(likeBool);
        } else {
            mainBool.must(equalBool);
        }
        //设置排序参数
        Map<String, String> orderMap = queryParam.getOrderMap();
        if(orderMap != null && !orderMap.isEmpty()){
            for(Map.Entry<String, String> entry : orderMap.entrySet()){
                sourceBuilder.sort(new FieldSortBuilder(entry.getKey()).order(ASC.equals(entry.getValue().toLowerCase()) ? SortOrder.ASC : SortOrder.DESC));
            }
        }

        //设置查询条件
        sourceBuilder.query(mainBool);
        // 返回全部记录（默认只返回10条）
        sourceBuilder.size(selectCount(queryParam).intValue());
        //设置超时时间
        sourceBuilder.timeout(new TimeValue(QUERY_TIMEOUT, TimeUnit.SECONDS));

        // The size set above comes from a separate selectCount call, which sends its own search
        // with its own retry before this one. A count of 250 asks for all 250 hits in one
        // response, and a count of 0 asks for none.
        searchRequest.source(sourceBuilder);
        try {
            SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);
            SearchHits hits = response.getHits();
            for(SearchHit hit : hits){
                String json = hit.getSourceAsString();
                // Each hit's _source JSON is parsed by fastjson into T, so source field names have
                // to map onto T's properties.
                list.add(JSON.parseObject(json, this.getTClass()));
            }
        } catch (IOException e) {
            // The list is still empty at this point, because only client.search throws IOException
            // and it runs before any hit is added.
            try {
                SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);
                SearchHits hits = response.getHits();
                for(SearchHit hit : hits){
                    String json = hit.getSourceAsString();
                    list.add(JSON.parseObject(json, this.getTClass()));
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                // A second IOException ends the call here; it never returns a partial list.
                throw new BusinessException("根据 parammap 条件，查询全部记录索引失败，MSG：" + e1.getMessage());
            }
        }
        return list;
    }

    /**
     * Fills the caller's page object with one page of records and the exact total, and returns
     * that same object. The page's own current and size values are not read, because paging comes
     * only from queryParam.
     */
    @Override
    public IPage<T> selectPage(IPage<T> page, QueryParam queryParam) {

        TableInfo tableInfo = TableInfoTool.initTableInfo(getTClass());
        String index = tableInfo.getTableName();
        // 构建查询对象
        SearchRequest searchRequest = new SearchRequest(index);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // Conditions, fuzzy text and sorting are built as in the two methods above; only the
        // paging differs.
        Map<String, Parameter> paramMap = queryParam.getParams();
        //总条件，将组合条件和模糊条件 放入总条件中
        BoolQueryBuilder mainBool = QueryBuilders.boolQuery();

        // 组合条件（等于）
        BoolQueryBuilder equalBool = QueryBuilders.boolQuery();
        // 模糊条件
        BoolQueryBuilder likeBool = null;

        QueryBuilder condition = null;
        // 拼接条件
        for (Map.Entry<String, Parameter> entry : paramMap.entrySet()) { // 迭代entrys
            Parameter param = entry.getValue();
            condition = null;

            if("eq".equals(param.getType())){ // 等于
                condition = QueryBuilders.termQuery(entry.getKey(),param.getValue());
            } else if("like".equals(param.getType())){ // 模糊
               condition = QueryBuilders.matchQuery(entry.getKey(), param.getValue());
            } else if("in".equals(param.getType())){ // 包含
                condition = QueryBuilders.termsQuery(entry.getKey(), param.getValue().toString().split(","));
            } else if("between".equals(param.getType())){ // from===to
                String[] dataArr = param.getValue().toString().split(",");
                condition = QueryBuilders.rangeQuery(entry.getKey()).from(dataArr[0]).to(dataArr[1]).includeLower(true).includeUpper(true);
            } else if("gt".equals(param.getType())){ // >
                condition = QueryBuilders.rangeQuery(entry.getKey()).gt(param.getValue());
            } else if ("ge".equals(param.getType())){ // >=
                condition = QueryBuilders.rangeQuery(entry.getKey()).gte(param.getValue());
            } else if ("lt".equals(param.getType())){ // <
               condition = QueryBuilders.rangeQuery(entry.getKey()).lt(param.getValue());
            } else if ("le".equals(param.getType())){ // <=
               condition = QueryBuilders.rangeQuery(entry.getKey()).lte(param.getValue());
            }

            // 如果查询条件不为空，将查询条件加入组合类型中
            if(condition != null){
                equalBool.must(condition);
            }
        }
        //如果有模糊查询文本，将模糊查询参数拼入模糊条件中
        if(StringUtils.isNotBlank(queryParam.getSearchText())){
            likeBool = new BoolQueryBuilder();
            List<String> fields = queryParam.getFuzzyFields();
            for(String field : fields){
                likeBool.should(QueryBuilders.matchQuery(field, queryParam.getSearchText()));
            }
        }
        //将两个条件组合添加进入总条件中
        if(likeBool != null){
            mainBool.must(equalBool).must(likeBool);
        } else {
            mainBool.must(equalBool);
        }
        //设置排序参数
        Map<String, String> orderMap = queryParam.getOrderMap();
        if(orderMap != null && !orderMap.isEmpty()){
            for(Map.Entry<String, String> entry : orderMap.entrySet()){
                sourceBuilder.sort(new FieldSortBuilder(entry.getKey()).order(ASC.equals(entry.getValue().toLowerCase()) ? SortOrder.ASC : SortOrder.DESC));
            }
        }

        //设置查询条件
        sourceBuilder.query(mainBool);
        // 设置分页
        sourceBuilder.from(queryParam.getPageIndex() <= 0 ? 0 : (queryParam.getPageIndex() - 1) * queryParam.getPageSize());
        // Together with the offset above, paging is 1-based: pageIndex 3 with pageSize 20 gives
        // from 40 and size 20, which is hits 41 to 60. A pageIndex of 0 or below starts at 0.
        sourceBuilder.size(queryParam.getPageSize());
        // 设置是否需要total数量（默认是10000条）
        sourceBuilder.trackTotalHits(true);
        //设置超时时间
        sourceBuilder.timeout(new TimeValue(QUERY_TIMEOUT, TimeUnit.SECONDS));

        searchRequest.source(sourceBuilder);


        // Records and total are set only after the whole response is parsed, so a failed attempt
        // leaves the page untouched.
        try {
            List<T> list = new ArrayList<>();
            SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);
            SearchHits hits = response.getHits();
            for(SearchHit hit : hits){
                String json = hit.getSourceAsString();
                list.add(JSON.parseObject(json, this.getTClass()));
            }
            page.setRecords(list);
            // The total counts every match across all pages, not just the hits returned for this
            // page.
            page.setTotal(hits.getTotalHits().value);
        } catch (IOException e) {
            // The retry builds a fresh list and sends the same request again.
            try {
                List<T> list = new ArrayList<>();
                SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);
                SearchHits hits = response.getHits();
                for(SearchHit hit : hits){
                    String json = hit.getSourceAsString();
                    list.add(JSON.parseObject(json, this.getTClass()));
                }
                page.setRecords(list);
                page.setTotal(hits.getTotalHits().value);
            } catch (IOException e1) {
                e1.printStackTrace();
                // Second failure: the page object stays as the caller passed it and the exception
                // propagates.
                throw new BusinessException("根据 parammap 条件，查询全部记录索引失败，MSG：" + e1.getMessage());
            }
        }

        // This is the same instance the caller passed in, now holding records and total.
        return page;
    }
}
