/*
 * Hosts the beans in this JVM on loopback only, and start() does its work once per JVM.
 */
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.ejb.EntityBean;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jnp.server.Main;
import org.jnp.server.NamingServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.bratedex.accounts.AccountsBean;

/**
 * Stand-in for the JBoss 4.0.1 application server, doing only its part for these beans: it starts
 * JBoss's JNP naming server on loopback (port from the setting jnp.port, 1099 by default), binds each
 * home of META-INF/ejb-jar.xml under its ejb-name, makes a bean instance on each create(...) and
 * hands each remote call to the same-named method of that instance.
 */
public class AppServer {

    private static final RMIServerSocketFactory LOOPBACK =
        port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    private static boolean started = false;
    // RMI holds exported objects weakly: the homes and beans are kept here, as a container keeps them
    private static final List<Remote> exported = Collections.synchronizedList(new ArrayList<Remote>());

    /** The part of AccountsBean that a CMP container generates: it holds the id. */
    public static class CmpAccountsBean extends AccountsBean {
        /**
         * Only the id is held, in memory. A JBoss CMP container would also persist the bean's
         * fields and call ejbLoad and ejbStore, which this stub never does.
         */
        private Integer id;
        public void setId(Integer id) { this.id = id; }
        public Integer getId() { return id; }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("INFO: APPSERVER STARTED");
        Thread.currentThread().join();
    }

    public static synchronized void start() throws Exception {
        if (started)
            return;
        String port = System.getProperty("jnp.port", "1099");
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        NamingServer naming = new NamingServer();
        Main server = new Main();
        server.setNamingInfo(() -> naming);
        server.setBindAddress("127.0.0.1");
        server.setRmiBindAddress("127.0.0.1");
        server.setPort(Integer.parseInt(port));
        server.start();

        Properties env = new Properties();
        env.put(Context.PROVIDER_URL, "localhost:" + port);
        Context jndiContext = new InitialContext(env);
        NodeList beans = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(AppServer.class.getResourceAsStream("/META-INF/ejb-jar.xml"))
            .getElementsByTagName("enterprise-beans").item(0).getChildNodes();
        for (int i = 0; i < beans.getLength(); i++) {
            if (beans.item(i) instanceof Element) {
                Element bean = (Element) beans.item(i);
                Class<?> beanClass = Class.forName(text(bean, "ejb-class"));
                if (beanClass == AccountsBean.class)
                    beanClass = CmpAccountsBean.class;
                jndiContext.bind(text(bean, "ejb-name"),
                    home(Class.forName(text(bean, "home")), Class.forName(text(bean, "remote")), beanClass));
            }
        }
        started = true;
    }

    private static String text(Element bean, String tag) {
        return bean.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    // each create(...) makes a bean, calls its ejbCreate and ejbPostCreate, and returns its remote
    private static Remote home(Class<?> home, Class<?> remote, Class<?> beanClass) throws Exception {
        return export(home, (proxy, method, args) -> {
            // Every create makes a new instance, with none of the pooling, passivation, security
            // or transactions that JBoss would apply.
            Object bean = beanClass.getConstructor().newInstance();
            call(bean, "ejbCreate", method.getParameterTypes(), args);
            if (bean instanceof EntityBean)
                call(bean, "ejbPostCreate", method.getParameterTypes(), args);
            return export(remote, (p, m, a) -> call(bean, m.getName(), m.getParameterTypes(), a));
        });
    }

    private static Remote export(Class<?> type, InvocationHandler handler) throws Exception {
        Remote proxy = (Remote) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
        exported.add(proxy);
        return UnicastRemoteObject.exportObject(proxy, 0, null, LOOPBACK);
    }

    private static Object call(Object bean, String name, Class<?>[] types, Object[] args) throws Throwable {
        try {
            return bean.getClass().getMethod(name, types).invoke(bean, args);
        } catch (InvocationTargetException ite) {
            // The bean's own exception reaches the client unwrapped, whereas JBoss wraps system
            // exceptions in a RemoteException.
            throw ite.getCause();
        }
    }
}
