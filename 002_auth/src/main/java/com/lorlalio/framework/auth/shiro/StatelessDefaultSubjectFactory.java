/*
 * Disables session creation in each subject context before the default web subject factory builds
 * the subject, so Shiro keeps no HTTP session between requests.
 */
package com.lorlalio.framework.auth.shiro;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.SubjectContext;
import org.apache.shiro.web.mgt.DefaultWebSubjectFactory;

/**
 * Makes subjects that never open an HTTP session.
 */
public class StatelessDefaultSubjectFactory extends DefaultWebSubjectFactory {

    @Override
    public Subject createSubject(SubjectContext context) {
        // This must be set before super.createSubject, because the subject reads the setting when
        // it is built.
        context.setSessionCreationEnabled(false);
        return super.createSubject(context);
    }
}
