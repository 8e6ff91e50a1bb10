package com.syratec.foundation;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives classes that are not Spring beans access to the beans of the running application context.
 */
@Component
public class SccAppContextUtil implements ApplicationContextAware {

    /**
     * Static so code outside Spring can reach it. It stays null until Spring calls
     * setApplicationContext, so a getService call before that throws a NullPointerException.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /**
     * Returns the bean of the given type from the running application context.
     *
     * @param type bean type
     * @param <T>  bean type
     * @return the bean
     */
    public static <T> T getService(Class<T> type) {
        return applicationContext.getBean(type);
    }
}
