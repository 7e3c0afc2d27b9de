/*
 * Serves calls on dynamic proxies created by XmlRpcProxyFactory, turning each interface method
 * call into an XML-RPC request through the factory's shared client. It reads the factory's
 * initialized flag on every call to decide whether to handle a call locally. It uses the factory's
 * TypeConverterFactory to coerce the raw XML-RPC result to the method's Java return type.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeConverter;
import org.apache.xmlrpc.common.TypeConverterFactory;

class XmlRpcInvocationHandler implements InvocationHandler {
    /**
     * The proxied interface; its class name begins every remote method name.
     */
    final Class proxyClass;
    final XmlRpcProxyFactory owner;
    private static final String executionErrorMessage;

    static {
        // Builds executionErrorMessage with a per-index XOR key cycling 41, 116, 37, 98, 127.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 127;
            }

            chars[index] = ((char) (chars[index] ^ key));
        }

        executionErrorMessage = (new String(chars)).intern();
    }

    XmlRpcInvocationHandler(XmlRpcProxyFactory owner, Class proxyClass) {
        this.owner = owner;
        this.proxyClass = proxyClass;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // With the flag false, a call is handled locally only when the factory is initialized and
        // Object declares the method, so before initialization even toString or hashCode go to the
        // server. With the flag true, initialization alone decides.
        boolean flag = RsaKeyUtil.flagEnabled;
        boolean local = this.owner.isInitialized();
        if (!flag) {
            if (local) {
                Class declaringClass = method.getDeclaringClass();
                if (flag) {
                    return declaringClass;
                }

                local = declaringClass.equals(Object.class);
            }
        }

        if (local) {
            // An Object method is answered by this handler; invoking it on the proxy would come
            // back here.
            return method.invoke(this, args);
        } else {
            // The remote name joins the interface's class name with the method name, so overloaded
            // Java methods share one remote name.
            String prefix = this.proxyClass.getName() + "";
            String methodName = prefix + method.getName();

            Object result;
            try {
                XmlRpcClient client = this.owner.client;
                // Only XmlRpcException is wrapped as ServerException; runtime exceptions from the
                // client pass through unchanged.
                result = client.execute(methodName, args);
            } catch (XmlRpcException e) {
                throw new ServerException(e, executionErrorMessage);
            }

            TypeConverterFactory factory = this.owner.typeConverterFactory;
            Class returnType = method.getReturnType();
            // The converter is chosen by the declared return type, so the caller receives a value
            // shaped for that type rather than the raw XML-RPC object.
            TypeConverter converter = factory.getTypeConverter(returnType);
            return converter.convert(result);
        }
    }
}
