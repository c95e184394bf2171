package com.lorlalio.framework.auth.session;

import com.lorlalio.framework.core.context.ContextCoreUtil;

/**
 * The auth part's name for the ApplicationContext holder.
 */
public class SpringContextTools extends ContextCoreUtil {
}
