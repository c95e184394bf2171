/*
 * Issues and checks one-time request tokens through Redis. encrypt stores an MD5 digest of the
 * content joined with a fixed salt, under a prefixed key, for one minute. validKey reads the
 * http-security-key header of the current request, recomputes that digest, compares it with the
 * stored value and deletes the entry. The encrypt call for a token must come before the request
 * that carries it, and within that minute.
 */
package com.lorlalio.framework.skeleton.util;

import cn.hutool.crypto.digest.DigestUtil;

import com.lorlalio.framework.core.context.ContextCoreUtil;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 数据传输加密
 * 通过一次性的 http-security-key 请求头进行校验
 */
public class DataTransferEncrypt {

    private static final String salt = "SALT_PLACEHOLDER";

    private static final String HttpSecurityKey = "http-security-key:";

    public static Boolean encrypt(String content) {
        RedisTemplate<String, String> redisTemplate = (RedisTemplate<String, String>) ContextCoreUtil.getBean("redisTemplate", RedisTemplate.class);
        String newContent = content + "_" + salt;
        // For content "abc", the key is "http-security-key:abc" and the value is md5Hex("abc_" +
        // salt).
        redisTemplate.opsForValue().set(HttpSecurityKey + content, DigestUtil.md5Hex(newContent), 1, TimeUnit.MINUTES);
        return true;
    }

    public static Boolean validKey() {
        try {
            // Outside a request thread the attributes are null, and the catch below turns the
            // failure into false.
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            String httpSecurityKey = request.getHeader("http-security-key");
            if (StringUtils.isBlank(httpSecurityKey)) {
                return false;
            }
            RedisTemplate<String, String> redisTemplate = (RedisTemplate<String, String>) ContextCoreUtil.getBean("redisTemplate", RedisTemplate.class);
            String newContent = httpSecurityKey + "_" + salt;
            String securityKey = DigestUtil.md5Hex(newContent);
            // This is null once the entry has expired or been used, so the comparison fails.
            String redisKey = redisTemplate.opsForValue().get(HttpSecurityKey + httpSecurityKey);
            // 校验通过后删除，保证只能使用一次: of requests with the same key, only the one whose
            // delete removes the entry passes.
            if (securityKey.equals(redisKey) && Boolean.TRUE.equals(redisTemplate.delete(HttpSecurityKey + httpSecurityKey))) {
                return true;
            }
            return false;
        }catch (Exception e){
            return false;
        }
    }
}
