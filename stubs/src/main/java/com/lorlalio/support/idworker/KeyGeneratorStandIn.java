package com.lorlalio.support.idworker;

import cn.hutool.core.util.IdUtil;

import com.lorlalio.support.idworker.api.IKeyGeneratorApi;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the id service, which is another product: hands on to hutool's snowflake ids.
 */
@Component
public class KeyGeneratorStandIn implements IKeyGeneratorApi {

    @Override
    public Long generateKey() {
        return IdUtil.getSnowflakeNextId();
    }
}
