package com.lorlalio.framework.openidclient.openapi.servicedef;

import com.lorlalio.framework.openidclient.openapi.constants.AccessTokenCheckResult;
import com.lorlalio.framework.openidclient.openapi.helper.OpenAPIAuthResult;
import com.lorlalio.framework.openidclient.openapi.vo.IOpenAPIConfigVO;
import com.lorlalio.framework.openidclient.openapi.vo.IOpenAPIHostVO;

/**
 * OpenAPI AccessToken的获取和缓存、AccessToken的有效性的检测
 */
public interface IOpenAPIAuthorizeService {

    /**
     * 根据HostID 获取Host 相关配置
     * @param hostID
     * @return
     */
    public IOpenAPIHostVO getHostInfo(String hostID);

    /**
     * 根据ApiID 获取ApiConfig
     * @param apiID
     * @return
     */
    public IOpenAPIConfigVO getApiConfig(Integer apiID);


    /**
     * 从accesstoken的缓存中，拿出对应的token，
     * 如果缓存中没有，就通过apiInvoker ，获取token对象，并存入到缓存中。
     * @param hostID apiInvoker的主键
     * @return 对应的token对象
     */
    public OpenAPIAuthResult getAccessTokenByHostID(String hostID);


    /**
     * 将token对象存入缓存
     * @param hostID apiInvoker的主键
     * @param apiInvokeToken 通过远程访问，获得的token对象
     */
    public  void cacheAccessToken(String hostID, OpenAPIAuthResult apiInvokeToken);

    /**
     * 清除缓存中的token
     * @param hostID
     */
    void removeTokenInApiInvokeTokenMap(String hostID);

    /**
     * 验证访问端提供的AccessToken是否有效
     * @param accessToken 待验证的访问令牌
     * @return CheckOK:验证成功!
     *         NotValidAccessToken:非法TOKEN
     *         AccessTokenExpired:TOKEN已过期
     */
    AccessTokenCheckResult verifyAccessToken(String accessToken);

    /**
     * 获取token对象
     * @param hostID host主键
     * @return  返回accessToken
     */
    OpenAPIAuthResult getToken(String hostID);
}
