package com.lorlalio.framework.auth.token;

import java.util.List;

/**
 * A kind of token: its id (the token's first part), its timeout in seconds (0 or less: never)
 * and the user attributes (exacts) its tokens carry.
 */
public interface ITokenProcessor {

    String getId();

    String getPath();

    int getExpr();

    boolean isExprFromDb();

    List<String> getExacts();
}
