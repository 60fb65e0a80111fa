/*
 * Exposes an annotated object over JMX. register reads the object name from the ManagedBean
 * annotation on the object's class, then registers an AnnotatedMBean wrapping the object on the
 * platform MBean server. AnnotatedMBean scans the public methods once, in its constructor: it
 * builds a getter map for attribute reads and an operation list for invoke, and fixes the
 * MBeanInfo it reports. Later JMX calls go by reflection to the wrapped object, and writes to
 * attributes are refused.
 */
package com.calmeto.g3.utils.management.core;

import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;

import com.calmeto.g3.utils.management.core.annotation.ManagedAttribute;
import com.calmeto.g3.utils.management.core.annotation.ManagedBean;
import com.calmeto.g3.utils.management.core.annotation.ManagedOperation;
import com.calmeto.g3.utils.management.core.annotation.Param;

/**
 * Registers a bean annotated with {@link ManagedBean} as an MBean on the platform MBean server,
 * under the object name the annotation gives. Only {@link ManagedAttribute} getters (getX / isX)
 * become attributes, all read-only, and only {@link ManagedOperation} methods become operations;
 * their parameter names come from {@link Param}.
 */
public class Registry {

    /**
     * The object every JMX call is finally invoked on.
     */
    private final Object bean;

    public Registry(Object bean) {
        this.bean = bean;
    }

    /**
     * Fails with InstanceAlreadyExistsException when the name is taken.
     */
    public void register() throws JMException {
        register(false);
    }

    /**
     * @param replace when true, an MBean already registered under the name is unregistered first
     */
    public void register(boolean replace) throws JMException {
        // ManagedBean is not marked @Inherited, so the annotation must sit on the bean's own
        // class. A subclass of an annotated class fails here.
        ManagedBean managedBean = bean.getClass().getAnnotation(ManagedBean.class);
        if (managedBean == null)
            throw new IllegalArgumentException(bean.getClass().getName() + " has no @ManagedBean");

        // A badly formed name makes this throw MalformedObjectNameException, which is a
        // JMException.
        ObjectName name = new ObjectName(managedBean.name());
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // isRegistered and unregisterMBean are two separate steps. The catch covers another caller
        // unregistering the name between them.
        if (replace && server.isRegistered(name)) {
            try {
                server.unregisterMBean(name);
            } catch (InstanceNotFoundException e) {
                // unregistered meanwhile
            }
        }
        server.registerMBean(new AnnotatedMBean(bean), name);
    }

    /**
     * Dispatches JMX calls to the annotated methods of the bean.
     */
    private static class AnnotatedMBean implements DynamicMBean {

        private final Object bean;

        /**
         * Keyed by the name without its get or is prefix: getTotal gives Total. If getX and isX
         * both exist, the one found later replaces the other.
         */
        private final Map<String, Method> getters = new LinkedHashMap<String, Method>();

        /**
         * A list rather than a map, because overloads share a name and invoke tells them apart by
         * signature.
         */
        private final List<Method> operations = new ArrayList<Method>();

        private final MBeanInfo info;

        AnnotatedMBean(Object bean) {
            this.bean = bean;
            List<MBeanAttributeInfo> attrInfos = new ArrayList<MBeanAttributeInfo>();
            List<MBeanOperationInfo> operInfos = new ArrayList<MBeanOperationInfo>();

            // getMethods returns only public methods, inherited ones included, so a non-public
            // annotated method is ignored.
            for (Method method : bean.getClass().getMethods()) {
                // An annotated method that takes parameters is not an attribute. A method named
                // just "get" or "is" is skipped by the length checks.
                if (method.isAnnotationPresent(ManagedAttribute.class) && method.getParameterTypes().length == 0) {
                    String methodName = method.getName();
                    String attrName = null;
                    if (methodName.startsWith("get") && methodName.length() > 3)
                        attrName = methodName.substring(3);
                    else if (methodName.startsWith("is") && methodName.length() > 2)
                        attrName = methodName.substring(2);
                    if (attrName != null) {
                        // The is-flag is set only for an is-method returning primitive boolean. An
                        // isX returning Boolean is still an attribute, but is not flagged.
                        boolean isIs = methodName.startsWith("is") && method.getReturnType() == boolean.class;
                        getters.put(attrName, method);
                        // Readable true and writable false, matching setAttribute's refusal.
                        attrInfos.add(new MBeanAttributeInfo(attrName, method.getReturnType().getName(), attrName,
                                true, false, isIs));
                    }
                }
                // A method carrying both annotations becomes both an attribute and an operation.
                if (method.isAnnotationPresent(ManagedOperation.class)) {
                    operations.add(method);
                    Class<?>[] types = method.getParameterTypes();
                    Annotation[][] annotations = method.getParameterAnnotations();
                    MBeanParameterInfo[] params = new MBeanParameterInfo[types.length];
                    for (int i = 0; i < types.length; i++) {
                        // Parameters without Param get the names p1, p2 and so on.
                        String paramName = "p" + (i + 1);
                        for (Annotation annotation : annotations[i]) {
                            if (annotation instanceof Param)
                                paramName = ((Param) annotation).value();
                        }
                        params[i] = new MBeanParameterInfo(paramName, types[i].getName(), paramName);
                    }
                    operInfos.add(new MBeanOperationInfo(method.getName(), method.getName(), params,
                            method.getReturnType().getName(), MBeanOperationInfo.UNKNOWN));
                }
            }

            // Null constructor and notification arrays are taken by MBeanInfo as empty.
            this.info = new MBeanInfo(bean.getClass().getName(), bean.getClass().getName(),
                    attrInfos.toArray(new MBeanAttributeInfo[attrInfos.size()]), null,
                    operInfos.toArray(new MBeanOperationInfo[operInfos.size()]), null);
        }

        @Override
        public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException,
                ReflectionException {
            Method getter = getters.get(attribute);
            if (getter == null)
                throw new AttributeNotFoundException(attribute);
            // Passing null arguments works because getters take no parameters.
            return call(getter, null);
        }

        @Override
        public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
            throw new AttributeNotFoundException(attribute.getName() + " is read-only");
        }

        @Override
        public AttributeList getAttributes(String[] attributes) {
            AttributeList list = new AttributeList();
            for (String attribute : attributes) {
                try {
                    list.add(new Attribute(attribute, getAttribute(attribute)));
                } catch (JMException e) {
                    // left out of the list, as the DynamicMBean contract allows
                }
            }
            return list;
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes) {
            // Every attribute is read-only, so the returned list of attributes set is always
            // empty.
            return new AttributeList();
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
                ReflectionException {
            // A null signature counts as a call with no parameters.
            if (signature == null)
                signature = new String[0];
            for (Method method : operations) {
                // The name must match, and so must each parameter type exactly as Class.getName()
                // spells it. Example: add(int, String) needs {"int", "java.lang.String"}, so
                // "java.lang.Integer" does not match.
                if (method.getName().equals(actionName)
                        && Arrays.equals(typeNames(method.getParameterTypes()), signature)) {
                    return call(method, params);
                }
            }
            throw new ReflectionException(new NoSuchMethodException(actionName + Arrays.toString(signature)));
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            return info;
        }

        private Object call(Method method, Object[] params) throws MBeanException, ReflectionException {
            try {
                return method.invoke(bean, params);
            } catch (InvocationTargetException e) {
                // The bean's own failure is unwrapped from the reflection wrapper: an Exception
                // becomes MBeanException and an Error becomes RuntimeErrorException.
                Throwable cause = e.getCause();
                if (cause instanceof Exception)
                    throw new MBeanException((Exception) cause);
                throw new RuntimeErrorException((Error) cause);
            } catch (IllegalAccessException e) {
                throw new ReflectionException(e);
            }
        }

        /**
         * Produces the same spelling as a JMX signature, for instance "int" or "java.lang.String".
         */
        private static String[] typeNames(Class<?>[] types) {
            String[] names = new String[types.length];
            for (int i = 0; i < types.length; i++)
                names[i] = types[i].getName();
            return names;
        }
    }
}
