package com.lorlalio.support.idworker.api;

/**
 * Stand-in for the id service's remote API, which is another product: new unique keys.
 */
public interface IKeyGeneratorApi {

    Long generateKey();
}
