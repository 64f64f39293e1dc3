/*
 * Holds two gateway code constants and a single shared instance, created on first getInstance()
 * call through a private nested holder class.
 */
package com.zenletra.authclient.service;

/**
 * 创建RPC Service的工厂类
 */

public class RpcServiceCreator {
    public static final String DefaultGw = "ZH";
    public static final String USGw = "US";

    private RpcServiceCreator() {

    }

    /**
     * 获取单例对象的接口
     */
    public static RpcServiceCreator getInstance() {
        // The JVM initializes SingletonHolder only on this first access, so the instance is built
        // once without explicit locking.
        return SingletonHolder.instance;
    }

    /**
     * 单例的内部类
     */
    private static class SingletonHolder {
        /**
         * 静态的初始化实例
         */
        private static final RpcServiceCreator instance = new RpcServiceCreator();
    }

}
