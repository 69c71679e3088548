/*
 * Keeps the Spring ApplicationContext in a static field once Spring calls setApplicationContext,
 * then lets static code look up beans by type, name or both and build a profile label. The bean
 * lookups log a warning and return null instead of throwing when a lookup fails.
 */
package com.melnetec.executor.util;

import com.google.common.base.Joiner;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.lang.Nullable;

/**
 * 获取springBean工具类
 *
 */
public class AsyncExecutorApplicationContentUtil implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(AsyncExecutorApplicationContentUtil.class);

    /**
     * Null until Spring calls setApplicationContext, so any static call made earlier has no
     * context to use.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    @Nullable
    public static <T> T getBean(Class<T> clazz) {
        T t = null;
        // Catches any Exception, so a missing bean, or a context not yet set, gives null and a
        // warning.
        try {
            t = applicationContext.getBean(clazz);
        } catch (Exception e) {
            log.warn("spring加载Bean:{} 失败.", clazz.getName());
        }
        return t;
    }

    public static Object getBean(String name) {
        Object obj = null;
        // Only BeansException is caught here, unlike the by-type lookup, so other exceptions reach
        // the caller.
        try {
            obj = applicationContext.getBean(name);
        } catch (BeansException e) {
            log.warn("spring加载Bean:{} 失败.", name);
        }
        return obj;
    }

    public static <T> T getBean(String name, Class<T> clazz) {
        T t = null;
        try {
            t = applicationContext.getBean(name, clazz);
        } catch (BeansException e) {
            log.warn("spring加载Bean:{} 失败.", name);
        }
        return t;
    }

    public static String getProfiles() {
        Environment env = applicationContext.getBean(Environment.class);
        String[] activeProfiles = env.getActiveProfiles();
        String profiles;
        // Several profiles are joined with ';', for example {"dev","test"} gives "dev;test"; with
        // none active the label is "default".
        if (activeProfiles.length > 0) {
            profiles = Joiner.on(";").join(activeProfiles);
        } else {
            profiles = "default";
        }
        return addColoring(profiles);

    }

    private static String addColoring(String profiles) {
        Map<String, EnvironmentColoringService> serviceMap =
            applicationContext.getBeansOfType(EnvironmentColoringService.class);
        if (Objects.isNull(serviceMap) || serviceMap.isEmpty()) {
            return profiles;
        }
        // With several coloring beans, whichever one the map yields first is used; getOrder is not
        // consulted here.
        EnvironmentColoringService coloringService = serviceMap.values().iterator().next();
        if (Objects.isNull(coloringService)) {
            return profiles;
        }
        String localColoringEnv = coloringService.getColoring();
        if (StringUtils.isBlank(localColoringEnv)) {
            return profiles;
        }
        // For example, "dev;test" with coloring "blue" gives "dev;test^blue".
        return String.join("^", profiles, localColoringEnv);
    }

}
