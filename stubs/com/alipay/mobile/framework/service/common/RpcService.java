// Stand-in for the mPaaS RpcService: proxies of RPC interfaces that hand (operation type, request as JSON) to the in-process gateway stand-in.
package com.alipay.mobile.framework.service.common;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.common.rpc.RpcException;
import com.alipay.mobile.common.rpc.RpcInvokeContext;
import com.alipay.mobile.framework.service.annotation.OperationType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import gateway.Gateway;

public class RpcService {

    private static final String TAG = "RpcService";

    public <T> T getRpcProxy(Class<T> clazz) {
        return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[]{clazz}, new Invoker(clazz)));
    }

    public RpcInvokeContext getRpcInvokeContext(Object proxy) {
        if (proxy != null && Proxy.isProxyClass(proxy.getClass())
                && Proxy.getInvocationHandler(proxy) instanceof Invoker) {
            return ((Invoker) Proxy.getInvocationHandler(proxy)).context;
        }
        return new RpcInvokeContext();
    }

    private static final class Invoker implements InvocationHandler {
        final Class<?> rpcInterface;
        final RpcInvokeContext context = new RpcInvokeContext();

        Invoker(Class<?> rpcInterface) {
            this.rpcInterface = rpcInterface;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "RpcProxy(" + rpcInterface.getName() + ")";
                }
            }
            OperationType operationType = method.getAnnotation(OperationType.class);
            if (operationType == null) {
                throw new RpcException(0, "no @OperationType on " + method);
            }
            try {
                JSONObject req = (JSONObject) JSON.toJSON(args == null || args.length == 0 ? null : args[0]);
                Log.d(TAG, operationType.value() + " to " + context.getGwUrl());
                // The gateway URL set on the invoke context is only logged here. The call never
                // goes over the network, as an mPaaS RPC proxy's would; the operation type and
                // JSON request go straight to the in-process Gateway, and its answer is converted
                // to the method's return type.
                JSONObject answer = Gateway.getInstance().handle(operationType.value(), req);
                if (method.getReturnType() == void.class) {
                    return null;
                }
                return JSON.toJavaObject(answer, method.getReturnType());
            } catch (RpcException e) {
                throw e;
            } catch (Exception e) {
                throw new RpcException(0, e);
            }
        }
    }
}
