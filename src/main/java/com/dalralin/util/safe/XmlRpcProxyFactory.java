/*
 * Creates dynamic proxies that forward interface calls to an XML-RPC server. Each proxy gets its
 * own XmlRpcInvocationHandler but shares this factory's client and TypeConverterFactory. Handlers
 * reread the initialized flag on every call, so setInitialized also changes the behaviour of
 * proxies already handed out.
 */
package com.dalralin.util.safe;

import java.lang.reflect.Proxy;

import mazz.i18n.annotation.I18NMessage;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeConverterFactory;
import org.apache.xmlrpc.common.TypeConverterFactoryImpl;

public class XmlRpcProxyFactory {
    @I18NMessage("Exception occurred while contacting ExampleCorp Server")
    public static final String contactErrorMessage;

    private static Logger logger = Logger.getLogger(XmlRpcProxyFactory.class.getName());
    final XmlRpcClient client;
    final TypeConverterFactory typeConverterFactory;
    /**
     * Defaults to false; while it is false, handlers send every call to the server, Object methods
     * included.
     */
    private boolean initialized;
    private int timeout = 0;
    public static int instanceCount;


    public XmlRpcProxyFactory(XmlRpcClient client, TypeConverterFactory factory) {
        this.typeConverterFactory = factory;
        this.client = client;
    }

    /**
     * Pairs the client with a new TypeConverterFactoryImpl, so proxies from this factory never
     * share converters with other factories.
     */
    public XmlRpcProxyFactory(XmlRpcClient client) {
        this(client, new TypeConverterFactoryImpl());
    }

    public XmlRpcProxyFactory(XmlRpcClient client, int timeout) {
        this(client);
        this.timeout = timeout;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public XmlRpcClient getClient() {
        return this.client;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public Object createProxy(Class proxyClass) {
        return this.createProxy(Thread.currentThread().getContextClassLoader(), proxyClass);
    }

    /**
     * The loader must be able to see proxyClass, and proxyClass must be an interface; otherwise
     * Proxy.newProxyInstance throws IllegalArgumentException.
     */
    public Object createProxy(ClassLoader loader, Class proxyClass) {
        return Proxy.newProxyInstance(loader, new Class[]{proxyClass}, new XmlRpcInvocationHandler(this, proxyClass));
    }

    static {
        // Builds contactErrorMessage with a per-index XOR key cycling 40, 14, 40, 85, 53.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 53;
            }

            chars[index] = ((char) (chars[index] ^ key));
        }

        contactErrorMessage = (new String(chars)).intern();
    }
}
