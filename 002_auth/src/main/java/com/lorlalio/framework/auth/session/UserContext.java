package com.lorlalio.framework.auth.session;

import lombok.Data;

/**
 * The signed-in user, stored as JSON in the user's session hash under the token.
 */
@Data
public class UserContext {

    private Long userId;

    private String userCode;

    private Long tenantId;

    private String customerChannel;

    private Long currentTs;
}
