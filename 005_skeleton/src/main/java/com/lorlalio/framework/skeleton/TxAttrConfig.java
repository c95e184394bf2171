/*
 * Holds a map from string keys to string arrays, bound from configuration properties under the
 * `ejc.trans` prefix.
 */
package com.lorlalio.framework.skeleton;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "ejc.trans")
public class TxAttrConfig {

	private Map<String, String[]> txAttrs = new HashMap<String, String[]>();

	public Map<String, String[]> getTxAttrs() {
		return txAttrs;
	}

	public void setTxAttrs(Map<String, String[]> txAttrs) {
		this.txAttrs = txAttrs;
	}
}
