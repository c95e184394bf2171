/*
 * Keeps per-user login sessions in Redis as one hash per user, named by the prefix plus user id,
 * whose fields are tokens and whose values are JSON user contexts carrying a "currentTs" activity
 * stamp. Registering a login first either removes all of the user's sessions, when the mutex flag
 * resolves true, or prunes expired ones, and then writes the new token field. Validation reads the
 * field, compares the stamp with the token's timeout, and refreshes or deletes it in a single
 * pipeline. Every Redis access borrows a connection from the shared pool through one of the
 * execute overloads. A token seed is created once with set-if-absent and cached statically.
 */
package com.lorlalio.framework.auth.session;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorlalio.framework.auth.security.esapi.EncryptException;
import com.lorlalio.framework.auth.security.utils.TokenGenerator;
import com.lorlalio.framework.auth.token.ITokenProcessor;
import com.lorlalio.framework.auth.token.TokenFactory;
import com.lorlalio.framework.core.context.InvocationInfoProxy;
import com.lorlalio.framework.core.util.EnvironmentTools;
import com.lorlalio.framework.core.util.HttpTookit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springside.modules.nosql.redis.JedisTemplate;
import org.springside.modules.nosql.redis.JedisUtils;
import org.springside.modules.nosql.redis.pool.JedisPool;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;

public class SessionManager {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public static final String TOKEN_SEED = "token_seed";

    /**
     * Prepended to a user id to name that user's session hash, e.g. user 42 gives
     * "ICOP_SESSION_USER:42".
     */
    public static final String SESSION_PREFIX = "ICOP_SESSION_USER:";

    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Static, so it is shared by every instance in the JVM; only findSeed writes it, and only
     * after its own setnx succeeds.
     */
    private static String localSeedValue = null;

    /**
     * Must be set before any Redis method runs, because every execute overload calls getResource
     * on it.
     */
    private JedisPool sessionJedisPool;

    @Autowired
    private EnvironmentTools environmentTools;

    public JedisPool getSessionJedisPool() {
        return sessionJedisPool;
    }

    public void setSessionJedisPool(JedisPool sessionJedisPool) {
        this.sessionJedisPool = sessionJedisPool;
    }

    /**
     * Whether a new login removes the user's other sessions; used directly when sessionMutexFromDb
     * is false, and as the fallback when the Redis key and the remote lookup give no answer.
     */
    private boolean sessionMutex=false;
    /**
     * When true, getMutexResult consults the Redis key "sessionMutexFromKey" and then the remote
     * tenant setting before falling back to sessionMutex.
     */
    private boolean sessionMutexFromDb=false;

    public boolean isSessionMutex() {
        return sessionMutex;
    }

    public void setSessionMutex(boolean sessionMutex) {
        this.sessionMutex = sessionMutex;
    }

    public boolean isSessionMutexFromDb() {
        return sessionMutexFromDb;
    }

    public void setSessionMutexFromDb(boolean sessionMutexFromDb) {
        this.sessionMutexFromDb = sessionMutexFromDb;
    }

    /**
     * The static cache is filled only when this JVM stores the seed it generated. A seed found in
     * Redis, or stored there first by another node, is returned but is read again on each call.
     */
    public String findSeed() throws EncryptException {
        if (localSeedValue != null) return localSeedValue;
        String seed = getSeedValue(TOKEN_SEED);
        if (StringUtils.isBlank(seed)) {
            seed = TokenGenerator.genSeed();
            // When several nodes race, setnx lets only one seed be stored; the losers read back
            // the stored value, so all callers get the same seed.
            if (setnx(TOKEN_SEED, seed)) {
                localSeedValue = seed;
            } else {
                seed = getSeedValue(TOKEN_SEED);
            }
        }
        return seed;
    }

    public String getSeedValue(String key) {
        // A plain Redis GET on any key; getMutexResult reuses it to read the mutex key.
        return get(key);
    }

    public void removeSessionCache(String sid) {
        // Deletes the whole key, so passing a user's hash name drops every token field of that
        // user at once.
        del(sid);
    }

    public void putSessionCacheAttribute(String sid, String key, String value) {
        sessionHset(sid, key, value);
    }

    public String getSessionCacheAttribute(String sid, String key) {
        return sessionHget(sid, key);
    }

    private int getTimeout(String sid) {
        // The value is treated as seconds: callers multiply it by 1000 for stamp arithmetic and
        // pass it unchanged to Redis expire.
        return TokenFactory.getTokenInfo(sid).getIntegerExpr();
    }

    public void registOnlineSession(final String userid,
            final String userContext, final String token, final ITokenProcessor processor) {
        final String key = SESSION_PREFIX + userid;

        logger.debug("token processor id is {},key is {} !",processor.getId(), key);

        // Resolving the flag may call the remote tenant service, which needs a request bound to
        // the current thread.
        Boolean mutex = getMutexResult();
        logger.info("mutex-----------{}",mutex);

        // True removes every session of the user, unless deleteUserSession classifies the request
        // as a mobile device; false prunes only expired fields, so several logins can coexist.
        if(mutex){
            deleteUserSession(userid);
        }else{
            clearOnlineSession(key);
        }

        final String currentTs = String.valueOf(System.currentTimeMillis());
        // A non-blank context is kept and gets currentTs added or overwritten, e.g. {"a":1} is
        // stored as {"a":1,"currentTs":"<millis>"}; a blank context is stored as a stamp alone.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(userContext)) {
            JSONObject contextObject = JSONObject.parseObject(userContext);
            contextObject.put("currentTs", currentTs);
            sessionHset(key, token, contextObject.toJSONString());
        } else {
            JSONObject contextObject = new JSONObject();
            contextObject.put("currentTs", currentTs);
            sessionHset(key, token, contextObject.toJSONString());
        }
    }

    /**
     * Must run on a request thread, because the cast before the try throws when no request is
     * bound. Returns the remote "data" flag when code is "0" and null for any other code, or when
     * the call or the parsing throws, so that the configured flag applies.
     */
    private Boolean getMultiLogin(){
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes()).getRequest();
        Boolean mutexFromDb=null;
        String baseHost = environmentTools.getBaseHost();
        // The path is appended directly to the base host, so the base host must already end with a
        // separator for the URL to be well formed.
        String url=baseHost+"ejc-idm-web/tenant/getMultiLogin";
        Map<String, Object> paramMap=new HashMap<>();
        paramMap.put("tenantId","999999");
        try {
            String re = HttpTookit.get(url,paramMap,request);
            JSONObject rej = JSONObject.parseObject(re);
            if("0".equals(rej.getString("code"))){
                if("true".equals(rej.getString("data"))){
                    mutexFromDb=true;
                }else{
                    mutexFromDb=false;
                }
            }else{
                mutexFromDb=null;
            }
        } catch (Exception e) {
            logger.error("向webpush发送退出事件失败；Msg：" + e.getMessage());
        }
        return mutexFromDb;
    }

    /**
     * Needs a request bound to the current thread, like getMultiLogin. Returns the remote integer
     * "data" when code is "0", null when code differs or data is absent, and -1 when the call or
     * the parsing throws.
     */
    public Integer getUserExpr(){
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes()).getRequest();
        Integer userExpr = -1;
        String baseHost = environmentTools.getBaseHost();
        String url=baseHost+"ejc-idm-web/tenant/getUserExpr";
        Map<String, Object> paramMap=new HashMap<>();
        paramMap.put("tenantId","999999");
        try {
            String re = HttpTookit.get(url,paramMap,request);
            JSONObject rej = JSONObject.parseObject(re);
            if("0".equals(rej.getString("code"))){
                if(rej.get("data")!=null){
                    userExpr = rej.getInteger("data");
                }else{
                    userExpr=null;
                }
            }else{
                userExpr=null;
                logger.error("获取用户失效时间报错------");
            }
        } catch (Exception e) {
            logger.error("获取用户失效时间报错。。。。。。。{}",e);
        }
        return userExpr;
    }

    public Map<String, String> getUserSessionMap(Long userId) {
        // Returns every token field of the user with its raw JSON context.
        return getMap(SESSION_PREFIX + userId);
    }

    // 清理超时的用户会话
    public void clearOnlineSession(final String key) {
        final List<String> deleteKeys = new ArrayList<String>();
        // Reads the whole hash once; the expiry checks below work on this snapshot, and the
        // deletions are applied afterwards.
        final Map<String, String> userSessions = getMap(key);
        if (userSessions != null) {
            Set<Map.Entry<String, String>> entries = userSessions.entrySet();
            Iterator<Map.Entry<String, String>> iter = entries.iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String t = entry.getKey();
                String v = entry.getValue();
                JSONObject userContextObject = JSONObject.parseObject(v);
                // Fields whose value does not parse to an object are skipped and left in place.
                if (userContextObject == null) {
                    continue;
                }
                String lastTsStr = userContextObject.getString("currentTs");
                // A timeout of zero or less means no expiry, so such fields are never pruned. With
                // a 1800 s timeout and a stamp of 1,000,000 ms, the field expires once the clock
                // passes 2,800,000 ms.
                long exprMillis = getTimeout(t) * 1000L;
                if (exprMillis > 0) {
                    long cts = System.currentTimeMillis();
                    if (Long.parseLong(lastTsStr) + exprMillis < cts) {
                        deleteKeys.add(t);
                    }
                }
            }
        }
        // All deletions go out in one pipeline; with an empty list the pipeline syncs without
        // sending commands.
        JedisTemplate.PipelineActionNoResult action = new JedisTemplate.PipelineActionNoResult() {
            @Override
            public void action(Pipeline pipeline) {
                for (int i = 0; i < deleteKeys.size(); i++) {
                    pipeline.hdel(key,  deleteKeys.get(i));
                }
            }
        };
        execute(action);
    }

    /**
     * Resolution order: the configured flag when lookup is disabled; otherwise the Redis key,
     * where any value containing "true" counts as true; if the key is blank, the remote tenant
     * setting; and if that yields null, the configured flag again.
     */
    private Boolean getMutexResult(){
        Boolean mutex = null;
        boolean mutexFromDb = this.isSessionMutexFromDb();
        if(mutexFromDb){
            String sessionMutexFromKey = "sessionMutexFromKey";
            String mutexStr = this.getSeedValue(sessionMutexFromKey);
            if(org.apache.commons.lang3.StringUtils.isNotBlank(mutexStr)){
                if(mutexStr.contains("true")){
                    mutex = true;
                }else {
                    mutex = false;
                }
            }else{
                mutex = getMultiLogin();
            }
            if(mutex == null){
                mutex = this.isSessionMutex();
            }
        }else {
            mutex = this.isSessionMutex();
        }
        return mutex;
    }

    public boolean validateOnlineSession(final String userid, final String token) {
        boolean result=false;
        final String key = SESSION_PREFIX + userid;
        // The field lookup uses the user's hash and the token as field name; an absent field
        // returns false without touching Redis again.
        final String userContextStr = sessionHget(key, token);

        // Resolved before the null check, so the remote lookup can run even when the token has no
        // field.
        Boolean mutex = getMutexResult();
        if (userContextStr != null) {
            final JSONObject userContextObject = JSONObject.parseObject(userContextStr);
            final String lastTsStr = userContextObject.getString("currentTs");
            final String customerChannel = userContextObject.getString("customerChannel");
            final int timeOut = getTimeout(token);
            // A non-positive timeout treats the session as valid without refreshing its stamp.
            if (timeOut <= 0) {
                return true;
            }
            // Filled inside the anonymous action, which can only capture effectively final locals;
            // a non-empty list after execution means the session was kept.
            final List<Object> pipelineResult = new ArrayList<Object>();
            JedisTemplate.PipelineActionNoResult action = new JedisTemplate.PipelineActionNoResult() {
                @Override
                public void action(Pipeline pipeline) {
                    long exprMillis = timeOut * 1000L;
                    if (exprMillis > 0) {
                        long cts = System.currentTimeMillis();
                        // Sessions from the three listed channels, or any session while the mutex
                        // flag is true, are refreshed regardless of their age, so they never lapse
                        // here.
                        if("dingding_channel".equals(customerChannel) || "weixinee_channel".equals(customerChannel)
                                || "ddOpenApp".equals(customerChannel)
                                || mutex){
                            userContextObject.put("currentTs", cts);
                            pipeline.hset(key, token, userContextObject.toJSONString());
                            // Sets a TTL of timeOut seconds on the separate key named by the token
                            // itself, not on the user's hash.
                            pipeline.expire(token, timeOut);
                            pipelineResult.add(true);
                        }else{
                            // Other sessions are refreshed only within the window: with a 600 s
                            // timeout and a stamp 500 s old, 500,000 + 600,000 ms is still ahead
                            // of now, so it is kept; once older than 600 s, the field is removed
                            // and false is returned.
                            if (Long.parseLong(lastTsStr) + exprMillis >= cts) {
                                userContextObject.put("currentTs", cts);
                                pipeline.hset(key, token, userContextObject.toJSONString());
                                pipeline.expire(token, timeOut);
                                pipelineResult.add(true);
                            } else {
                                pipeline.hdel(key, token);
                            }
                        }
                    }
                }
            };
            execute(action);
            result=pipelineResult.size()>0?true:false;
        }

        return result;
    }

    /**
     * Removes both the standalone token key and the token's field in the user's hash, in one
     * pipeline.
     */
    public void delOnlineSession(final String userid, final String token) {
        final String key = SESSION_PREFIX + userid;
        JedisTemplate.PipelineActionNoResult action = new JedisTemplate.PipelineActionNoResult() {
            @Override
            public void action(Pipeline pipeline) {
                pipeline.del(token);
                pipeline.hdel(key, token);
            }
        };
        execute(action);
    }

    public void deleteUserSession(final String userid){
        // Starts true, so that when no request can be read the sessions are kept, as the catch
        // below notes.
        boolean isMobile=true;
        try {
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                    .getRequestAttributes()).getRequest();
            isMobile = isPadDevice(request);
        } catch (Exception e1) {
            // no request available: treated as mobile, sessions are kept
        }
        // Deletion runs only when isPadDevice does not match the request; mobile logins leave
        // existing sessions in place.
        if(!isMobile){
            final String key = SESSION_PREFIX + userid;
            final Map<String, String> userSessions = getMap(key);
            if (userSessions != null) {
                final List<String> tokenList = new ArrayList<String>();
                JedisTemplate.PipelineActionNoResult action = new JedisTemplate.PipelineActionNoResult() {
                    @Override
                    public void action(Pipeline pipeline) {
                        Set<Map.Entry<String, String>> entries = userSessions.entrySet();
                        Iterator<Map.Entry<String, String>> iter = entries.iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, String> entry = iter.next();
                            String t = entry.getKey();
                            tokenList.add(t);
                            // Each token key is deleted while its name is collected for the push
                            // notification; the user's hash itself is deleted after the loop.
                            pipeline.del(t);
                        }
                        pipeline.del(key);
                    }
                };
                execute(action);
                // The notification is sent only after the Redis deletions have been synced.
                final String baseHost = environmentTools.getBaseHost();
                logger.info("delete user session tokenList {},basehost is {} !",tokenList,baseHost);
                // Skipped when the base host is blank or the hash held no tokens. The POST runs on
                // a new thread so the login does not wait on the push service; a failure is only
                // logged.
                if (org.apache.commons.lang3.StringUtils.isNotBlank(baseHost) && tokenList.size() > 0) {
                    Thread sessionMutexThread = new Thread(new Runnable() {
                        public void run() {
                            String url = baseHost + "ejc-webpush/event/batchSend";
                            Map<String, Object> paramMap = new HashMap<>();
                            paramMap.put("tokens", tokenList);
                            paramMap.put("type", "sessionMutex");
                            paramMap.put("value", "sessionMutex");
                            try {
                                logger.info("url：" + url);
                                logger.info("参数：" + JSON.toJSONString(paramMap));
                                HttpTookit.postByJson(url, JSON.toJSONString(paramMap));
                            } catch (Exception e) {
                                logger.error("向webpush发送退出事件失败；Msg：" + e.getMessage());
                            }
                        }
                    });
                    sessionMutexThread.start();
                }
            }
        }
    }

    /**
     * True when at least one token of the user still has an unexpired stamp or a non-positive
     * timeout. Any exception, such as a null map or an unparsable stamp, yields false.
     */
    public boolean validateOnlineByUserId(String userId) {
        boolean result=false;
        try{
            final String key = SESSION_PREFIX + userId;
            final Map<String, String> userSessions = getMap(key);
            if(!userSessions.isEmpty()){
                String token = null;
                for (Map.Entry<String, String> entry : userSessions.entrySet()) {
                    token = entry.getKey();
                    // Each field is fetched again from Redis rather than read from the entry, so a
                    // field removed meanwhile is skipped.
                    final String userContextStr = sessionHget(key, token);
                    if (userContextStr != null) {
                        final JSONObject userContextObject = JSONObject.parseObject(userContextStr);
                        final String lastTsStr = userContextObject.getString("currentTs");
                        final int timeOut = getTimeout(token);
                        // A non-positive timeout sets the result but does not stop the loop; later
                        // tokens are still examined.
                        if (timeOut <= 0) {
                            result = true;
                        }
                        long exprMillis = timeOut * 1000L;
                        if (exprMillis > 0) {
                            long cts = System.currentTimeMillis();
                            if (Long.parseLong(lastTsStr) + exprMillis >= cts) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            result=false;
        }

        return result;
    }

    /**
     * Stores the value only when the key is absent; true when it was stored.
     */
    private boolean setnx(final String key, final String value) {
        return execute(new JedisTemplate.JedisAction<Boolean>() {
            @Override
            public Boolean action(Jedis jedis) {
                return jedis.setnx(key, value) == 1;
            }
        });
    }

    private String get(final String key) {
        return execute(new JedisTemplate.JedisAction<String>() {

            @Override
            public String action(Jedis jedis) {
                return jedis.get(key);
            }
        });
    }

    /**
     * Every execute overload follows one pattern: the connection is always returned in finally,
     * marked broken only when handleJedisException says so, and the exception is rethrown to the
     * caller.
     */
    private void execute(JedisTemplate.JedisActionNoResult jedisAction) throws JedisException {
        Jedis jedis = null;
        boolean broken = false;
        try {
            jedis = getSessionJedisPool().getResource();
            jedisAction.action(jedis);

        } catch (JedisException e) {
            broken = handleJedisException(e);
            throw e;
        } finally {
            closeResource(jedis, broken);
        }
    }

    private <T> T execute(JedisTemplate.JedisAction<T> jedisAction) throws JedisException {
        Jedis jedis = null;
        boolean broken = false;
        try {
            jedis = getSessionJedisPool().getResource();
            return jedisAction.action(jedis);

        } catch (JedisException e) {
            broken = handleJedisException(e);
            throw e;
        } finally {
            closeResource(jedis, broken);
        }
    }

    private Boolean del(final String... keys) {
        return execute(new JedisTemplate.JedisAction<Boolean>() {
            @Override
            public Boolean action(Jedis jedis) {
                // True only when every listed key existed and was deleted: del("a","b") with only
                // "a" present returns 1, which is not 2, so the result is false.
                return jedis.del(keys) == keys.length;
            }
        });
    }

    private void sessionHset(final String key, final String fieldName, final String value) {
        execute(new JedisTemplate.JedisActionNoResult() {
            @Override
            public void action(Jedis jedis) {
                jedis.hset(key, fieldName, value);
            }
        });
    }

    private String sessionHget(final String key, final String fieldName) {
        return execute(new JedisTemplate.JedisAction<String>() {
            @Override
            public String action(Jedis jedis) {
                return jedis.hget(key, fieldName);
            }
        });
    }

    private Map<String, String> getMap(final String key) {
        return execute(new JedisTemplate.JedisAction<Map<String, String>>() {
            @Override
            public Map<String, String> action(Jedis jedis) {
                return jedis.hgetAll(key);
            }
        });
    }

    /**
     * Returns whether the connection should be discarded: true for a lost connection, a read-only
     * replica reply, or any other Jedis exception; false for other data errors, where the
     * connection is still usable.
     */
    private boolean handleJedisException(JedisException jedisException) {
        if (jedisException instanceof JedisConnectionException) {
            logger.error("Redis connection " + getSessionJedisPool().getAddress() + " lost.", jedisException);
        } else if (jedisException instanceof JedisDataException) {
            if ((jedisException.getMessage() != null) && (jedisException.getMessage().indexOf("READONLY") != -1)) {
                logger.error("Redis connection " + getSessionJedisPool().getAddress() + " are read-only slave.",
                        jedisException);
            } else {

                return false;
            }
        } else {
            logger.error("Jedis exception happen.", jedisException);
        }
        return true;
    }

    /**
     * If returning the connection to the pool throws, the connection is destroyed instead of being
     * left open.
     */
    private void closeResource(Jedis jedis, boolean conectionBroken) {
        try {
            if (conectionBroken) {
                getSessionJedisPool().returnBrokenResource(jedis);
            } else {
                getSessionJedisPool().returnResource(jedis);
            }
        } catch (Exception e) {
            logger.error("return back jedis failed, will fore close the jedis.", e);
            JedisUtils.destroyJedis(jedis);
        }
    }

    /**
     * Commands queued by the action are sent only at sync; their replies are not collected, so
     * callers cannot tell whether individual commands succeeded.
     */
    private void execute(JedisTemplate.PipelineActionNoResult pipelineAction) throws JedisException {
        Jedis jedis = null;
        boolean broken = false;
        try {
            jedis = getSessionJedisPool().getResource();
            Pipeline pipeline = jedis.pipelined();
            pipelineAction.action(pipeline);
            pipeline.sync();

        } catch (JedisException e) {
            broken = handleJedisException(e);
            throw e;
        } finally {
            closeResource(jedis, broken);
        }
    }

    /**
     * Addresses the field through the user id and token of the current invocation and replaces its
     * whole JSON value with the serialized context.
     */
    public void updateUserContext(UserContext userContext) {
        String sid = SessionManager.SESSION_PREFIX + InvocationInfoProxy.getUserid();
        String token = InvocationInfoProxy.getToken();
        this.putSessionCacheAttribute(sid, token, JSONObject.toJSONString(userContext));
    }

    public UserContext getUserContext() {
        // Reads the field for the current invocation's user and token and maps its JSON onto
        // UserContext.
        String sid = SessionManager.SESSION_PREFIX + InvocationInfoProxy.getUserid();
        String userContextStr = this.getSessionCacheAttribute(sid, InvocationInfoProxy.getToken());
        return JSONObject.parseObject(userContextStr, UserContext.class);
    }

    public static boolean isPadDevice(HttpServletRequest request){
        // Classifies the request as a mobile device from its user-agent, or from a "req-agent"
        // header equal to "phone" in any case.
        String requestHeader=request.getHeader("user-agent");
        String[]  deviceArray = new String[]{
                "Android",
                "android",
                "mac os",
                "iPhone",
                "SymbianOS",
                "Windows Phone",
                "iPad",
                "iPod",
                "iphone",
                "symbianos",
                "windows phone",
                "ipad",
                "ipod"};

        String reqAgentHeader=request.getHeader("req-agent");

        // A missing user-agent returns false at once, without consulting req-agent.
        if(requestHeader == null)
            return false;
        // Lowercasing makes the match depend only on the lowercase entries, e.g. "...iPhone..."
        // becomes "...iphone..." and matches "iphone".
        requestHeader = requestHeader.toLowerCase();
        for(int i=0;i<deviceArray.length;i++){
            if(requestHeader.indexOf(deviceArray[i])!=-1){
                return true;
            }
        }

        // A blank req-agent header means no device match.
        if(org.apache.commons.lang3.StringUtils.isBlank(reqAgentHeader)){
            return false;
        }

        try{
            if("phone".equals(reqAgentHeader.toLowerCase())){
                return true;
            }else{
                return false;
            }
        }catch (Exception e){
            return false;
        }
    }

}
