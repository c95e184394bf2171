/*
 * Plain bean form of ITokenProcessor, with Lombok supplying every getter and setter; its values
 * come from whoever configures it, such as the tests.
 */
package com.lorlalio.framework.auth.token;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DefaultTokenProcessor implements ITokenProcessor {

    private String id;

    private String path;

    private int expr;

    /**
     * When true, TokenInfo.getIntegerExpr tries the database timeout first and falls back to expr.
     */
    private boolean exprFromDb;

    private List<String> exacts;
}
