/*
 * Builds the application's data source from optional master-slave settings, a transaction manager
 * over it, and transaction advice applied to every method of types whose names end in Service. The
 * chain runs masterSlaveDataSource into getTransactionManager, then getTxAdvice, then
 * defaultPointcutAdvisor. Each step calls the previous bean method directly, and Spring's
 * configuration proxy returns the existing singleton for such calls. Building the data source also
 * hands the service URL and the "ds_master" entry to SeataUtils as a side effect.
 */
package com.lorlalio.framework.skeleton;

import com.lorlalio.framework.skeleton.refer.util.ContextUtil;
import com.lorlalio.framework.skeleton.util.SeataUtils;
import com.google.common.collect.Maps;

import io.shardingjdbc.core.api.MasterSlaveDataSourceFactory;

import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;
import org.springframework.transaction.interceptor.NameMatchTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;

@Configuration
@EnableConfigurationProperties({ShardingMasterSlaveConfig.class, TxAttrConfig.class})
public class ShardingDataSourceConfig {

	// Null when the property is absent; it is passed to SeataUtils as is.
	@Value("${eureka.client.serviceUrl.defaultZone:#{null}}")
	private String serviceUrl;

	// Optional: without it, masterSlaveDataSource returns null and the transaction manager gets no
	// data source.
	@Autowired(required = false)
	private ShardingMasterSlaveConfig shardingMasterSlaveConfig;

	@Autowired(required = false)
	private TxAttrConfig txAttrConfig;
	
	// Defaults to mysql; only the exact value "dmdb" skips the master-slave wrapper.
	@Value("${database.dbtype:mysql}")
	private String dbType;

	@Bean(value = "contextUtil")
	public ContextUtil contextUtil() {
		return new ContextUtil();
	}

	@Bean(value = "dataSource")
	public DataSource masterSlaveDataSource() {
		System.out.println("******************使用" + dbType + "数据库******************");
		DataSource dataSource = null;
		if (this.shardingMasterSlaveConfig != null) {
			// A copy of the configured map is handed to the factory.
			Map<String, DataSource> dataSourceMap = Maps.newHashMap();
			dataSourceMap.putAll(shardingMasterSlaveConfig.getDataSources());
			try {
				SeataUtils.getInstance().setServiceUrl(serviceUrl);
				// The "ds_master" entry is registered whatever the database type; if that key is
				// missing, SeataUtils receives null.
				SeataUtils.getInstance().setDataSource(shardingMasterSlaveConfig.getDataSources().get("ds_master"));
				if(Objects.equals("dmdb", dbType)) {
					// Slaves are ignored here, so all reads and writes go to the master.
					dataSource = shardingMasterSlaveConfig.getDataSources().get("ds_master");
				}else {
					// Routes statements between master and slaves according to the configured
					// rule, with an empty config map.
					dataSource = MasterSlaveDataSourceFactory.createDataSource(dataSourceMap, this.shardingMasterSlaveConfig.getMasterSlaveRule(),
							Maps.newHashMap());
				}
			} catch (SQLException e) {
				// A data source that cannot be built stops the start.
				throw new IllegalStateException("master-slave data source cannot be created", e);
			}
		}

		return dataSource;
	}

	@Bean
	public DataSourceTransactionManager getTransactionManager() {
		DataSourceTransactionManager transactionManager = new DataSourceTransactionManager();
		// Through the configuration proxy this returns the "dataSource" bean rather than building
		// a second one.
		transactionManager.setDataSource(this.masterSlaveDataSource());
		return transactionManager;
	}

	@Bean
	public TransactionInterceptor getTxAdvice() {
		DefaultTransactionAttribute txAttrRequire = new DefaultTransactionAttribute();
		// 传播属性为required
		txAttrRequire.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		DefaultTransactionAttribute txAttrRequireReadonly = new DefaultTransactionAttribute();
		txAttrRequireReadonly.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		txAttrRequireReadonly.setReadOnly(true);

		NameMatchTransactionAttributeSource source = new NameMatchTransactionAttributeSource();

		// Without transaction settings only the catch-all "*" rule exists, so every matched method
		// runs read-write with REQUIRED propagation. Configured patterns still win over "*"
		// because the name-matching source prefers more specific matches.
		if (this.txAttrConfig != null) {
			Map<String, String[]> txAttrMap = this.txAttrConfig.getTxAttrs();

			String[] txAttrRw = txAttrMap.get("txAttrRw");
			if (txAttrRw != null && txAttrRw.length > 0) {
				for (String rw : txAttrRw) {
					source.addTransactionalMethod(rw, txAttrRequire);
				}
			}

			// Read-only names are looked up under the key "trAttrRead", so the configuration must
			// use exactly that key.
			String[] txAttrRead = txAttrMap.get("trAttrRead");
			if (txAttrRead != null && txAttrRead.length > 0) {
				for (String read : txAttrRead) {
					source.addTransactionalMethod(read, txAttrRequireReadonly);
				}
			}
		}
		// 方法名称必须与需要统一事务的方法名一样，否则事务不起作用
		source.addTransactionalMethod("*", txAttrRequire);
		return new TransactionInterceptor(this.getTransactionManager(), source);
	}

	@Bean
	public DefaultPointcutAdvisor defaultPointcutAdvisor() {
		DefaultPointcutAdvisor pointcutAdvisor = new DefaultPointcutAdvisor();
		// Uses the same interceptor bean through the proxy.
		pointcutAdvisor.setAdvice(this.getTxAdvice());
		AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
		// Matches any method with any arguments on any type, in any package, whose simple name
		// ends in Service.
		pointcut.setExpression("execution (* *..*Service.*(..))");
		pointcutAdvisor.setPointcut(pointcut);

		return pointcutAdvisor;
	}
}
