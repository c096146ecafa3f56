package com.alipay.oasis.client.challenger.client;

import com.alipay.oasis.client.challenger.exception.ArgumentsException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 由此Factory类通过传递AbstractGatewayClient的class类型可以获得继承了 AbstractGatewayClient 的子类
 */
public class BizClientFactory {

    /**
     * Initial capacity of the cache map; it grows beyond this as needed.
     */
    private static final int INIT_SIZE = 16;
    /**
     * 缓存所有的 AbstractGatewayClient 的子类
     */
    protected static final Map<String, AbstractGatewayClient> clientFactoryMap =
            new ConcurrentHashMap<String, AbstractGatewayClient>(INIT_SIZE);

    /**
     * 泛型方法：
     * 通过传递Class的实例及 {@link InitConf}来获得继承自 {@link AbstractGatewayClient}的子类
     *
     * @param clazz                 Class
     * @param initConf              {@link InitConf}
     * @param otherParamTypeValues  其它参数
     * @param <T>                   继承自 {@link AbstractGatewayClient}
     * @return 继承自 {@link AbstractGatewayClient}的子类
     * @throws Exception Exception
     */
    public static <T extends AbstractGatewayClient> T getBizClient(
            Class<T> clazz, InitConf initConf, List<ParamTypeValue> otherParamTypeValues
    ) throws Exception {
        // initConf is dereferenced without a null check, so a null config throws
        // NullPointerException instead of ArgumentsException.
        if (null == clazz ||
                initConf.getStubOptions().isIllegal() ||
                initConf.getChallengerModeEnum() == null) {
            throw new ArgumentsException("Parameter mismatch!");
        }
        // The cache key is the class with bizId and topicId, so a second call with the same pair
        // but another class gets a client of its own class.
        String clientId = clazz.getName() + "-" + getClientId(initConf.getBizId(), initConf.getTopicId());
        if (!clientFactoryMap.containsKey(clientId)) {
            // Double-checked creation: the inner check stops two threads from both building and
            // initialising a client; the lock is the class object, which is part of the key.
            synchronized (clazz) {
                if (!clientFactoryMap.containsKey(clientId)) {
                    T bizClient = instantiation(clazz, initConf, otherParamTypeValues);
                    // init runs before caching; if attestation throws, nothing is stored and the
                    // next call tries again.
                    bizClient.init();
                    clientFactoryMap.put(clientId, bizClient);
                }
            }
        }
        return clazz.cast(clientFactoryMap.get(clientId));
    }

    private static <T extends AbstractGatewayClient> T instantiation(
            Class<T> clazz, InitConf initConf, List<ParamTypeValue> otherParamTypeValues
    ) throws Exception {
        List<Object> paramList = new ArrayList<>(16);
        List<Class> typeList = new ArrayList<>(16);
        paramList.add(initConf);
        typeList.add(InitConf.class);
        return doInstantiation(clazz, typeList, paramList, otherParamTypeValues);
    }

    /**
     * 创建 Class<T> 的实例
     *
     * @param clazz                 {@link Class<T>}
     * @param typeList              参数类型集合
     * @param paramList             参数集合
     * @param otherParamTypeValues  其它参数
     * @param <T>                   继承 {@link AbstractGatewayClient}
     * @return {@link T}
     * @throws Exception NoSuchMethodException InstantiationException IllegalAccessException InvocationTargetException
     */
    protected static <T extends AbstractGatewayClient> T doInstantiation(
            Class<T> clazz, List<Class> typeList, List<Object> paramList, List<ParamTypeValue> otherParamTypeValues
    ) throws Exception {
        // Extra values are appended after InitConf, in list order; null or empty adds nothing.
        if (null != otherParamTypeValues && otherParamTypeValues.size() > 0) {
            for (ParamTypeValue paramTypeValue : otherParamTypeValues) {
                paramList.add(paramTypeValue.getValue());
                typeList.add(paramTypeValue.getClazz());
            }
        }

        //获取 clazz 的所有参数类型集和clazz
        Class[] classArray = new Class[typeList.size()];
        // The constructor must declare exactly InitConf followed by the extra parameter types in
        // list order; private constructors are allowed through setAccessible.
        Constructor<T> constructor = clazz.getDeclaredConstructor(typeList.toArray(classArray));
        //设置私有构造函数访问权限
        constructor.setAccessible(true);
        return constructor.newInstance(paramList.toArray());
    }

    /**
     * 获取缓存中的 key
     * @param bizId 业务方ID
     * @param topicId topicID
     * @return {@link String}
     */
    protected static String getClientId(String bizId, String topicId) {
        final String SEPARATOR = "-";
        // Example: bizId "b1" and topicId "t1" give the key "b1-t1".
        return bizId + SEPARATOR + topicId;
    }

    /**
     * 清理缓存
     *
     * @param bizClient Client
     */
    protected static void clearClientCache(AbstractGatewayClient bizClient) {
        // getBizClient stores the client under bizId-topicId, so the entry is found by the client it holds.
        if (clientFactoryMap.containsValue(bizClient)) {
            synchronized (clientFactoryMap) {
                clientFactoryMap.values().remove(bizClient);
            }
        }
    }

    /**
     * 参数类型和值
     */
    public static class ParamTypeValue {
        /**
         * 类
         */
        private final Class<?> clazz;
        /**
         * 值
         */
        private final Object value;

        public ParamTypeValue(Class<?> clazz, Object value) {
            this.clazz = clazz;
            this.value = value;
        }

        /**
         * 获取 类
         *
         * @return {@link Class <?>}
         */
        public Class<?> getClazz() {
            return clazz;
        }

        /**
         * 获取 值
         *
         * @return {@link Object}
         */
        public Object getValue() {
            return value;
        }
    }
}
