/*
 * Calls a method by name through reflection, with TypedObject pairing each argument with the
 * parameter class used to look the method up.
 */
package com.raltelor.medpulse.Utils;

import java.lang.reflect.Method;

public final class Reflector {

    //Used because a Class of 'null' will cause the getDeclaredMethod to fail
    public static final class TypedObject {
        private final Class type;
        private final Object object;

        public TypedObject(final Object object, final Class type) {
            this.object = object;
            this.type = type;
        }

        Object getObject() {
            return object;
        }

        Class getType() {
            return type;
        }
    }

    public static void invokeMethodExceptionSafe(
            final Object obj, final String methodName,  final TypedObject... parameters) {

        if(obj == null){
            return;
        }
        try {
            final Class[] types;
            if(parameters == null){
                types = new Class[0];
            } else {
                types = new Class[parameters.length];
            }
            final Object[] values;
            if(parameters == null){
                values = new Object[0];
            } else {
                values = new Object[parameters.length];
            }

            if(parameters != null) {
                for (int i = 0, l = types.length; i < l; i++) {
                    types[i] = parameters[i].getType();
                    values[i] = parameters[i].getObject();
                }
            }

            // getDeclaredMethod searches only the runtime class of obj, not its superclasses, and
            // the classes must match the declared parameter types exactly, e.g. int.class rather
            // than Integer.class; a null parameters array looks up a no-argument method.
            final Method method = obj.getClass().getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            // Any failure, including a missing method or an exception thrown by the target, is
            // swallowed by the catch below, and the return value is dropped.
            method.invoke(obj, values);
        } catch (final Throwable ignored) {}
    }
}
