package com.lorlalio.framework.skeleton.refer.util;

import com.lorlalio.framework.core.context.ContextCoreUtil;

/**
 * The skeleton's name for the ApplicationContext holder.
 */
public class ContextUtil extends ContextCoreUtil {
}
