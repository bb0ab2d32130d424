package com.elrador.app;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/** Makes the Application instance that the program's parts ask for, as Application.main does, without starting it. */
public class TestApplication {
    public static Application create(String... args) throws Exception {
        // The private constructor that takes the argument array.
        Constructor<Application> constructor = Application.class.getDeclaredConstructor(String[].class);
        constructor.setAccessible(true);
        // The cast to Object passes the array as the one argument instead of spreading it as
        // varargs.
        Application app = constructor.newInstance((Object) args);
        Field instance = Application.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Static field, so the target is null.
        instance.set(null, app);
        return app;
    }
}
