/*
 * Plain bean pairing an action name with its Java documentation text; its getters and setters use
 * the same snake_case names as the fields, so bean property names keep that form.
 */
package com.lorlalio.framework.openidclient.openapi.vo;

public class ApiActionDocument {

    /**
     * action名称
     */
    protected String action_name;
    /**
     * action文档
     */
    protected String action_java_document;

    public String getAction_name() {
        return action_name;
    }

    public void setAction_name(String action_name) {
        this.action_name = action_name;
    }

    public String getAction_java_document() {
        return action_java_document;
    }

    public void setAction_java_document(String action_java_document) {
        this.action_java_document = action_java_document;
    }
}
