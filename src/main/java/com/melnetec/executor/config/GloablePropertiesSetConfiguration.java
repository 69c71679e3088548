/*
 * Copies the applicationName attribute of @EnableConsistency into GloablePropertiesManager while
 * Spring processes that annotation's imports. It registers no bean definitions; the registrar hook
 * is used only for its access to the importing class's annotation metadata.
 */
package com.melnetec.executor.config;

import com.melnetec.executor.annotation.EnableConsistency;
import com.melnetec.executor.context.GloablePropertiesManager;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;

/**
 * 配置：设置全局属性
 * 
 */
public class GloablePropertiesSetConfiguration implements ImportBeanDefinitionRegistrar {

	@Override
	public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
		buildGlobalProperties(importingClassMetadata);
	}

	/**
	 * 构建全局属性信息
	 */
	private void buildGlobalProperties(AnnotationMetadata importingClassMetadata) {
		// Passing false keeps class-valued attributes as Class objects; the map is null when the
		// importing class does not carry the annotation, which MapUtils.isNotEmpty handles.
		Map<String, Object> annotationAttributes = importingClassMetadata.getAnnotationAttributes(EnableConsistency.class.getName(), false);
		// A blank name such as the default "" is skipped, so getApplicationName later falls back
		// to spring.application.name.
		if(MapUtils.isNotEmpty(annotationAttributes) && annotationAttributes.containsKey("applicationName")
				&& StringUtils.isNotBlank(String.valueOf(annotationAttributes.get("applicationName")))) {
			GloablePropertiesManager.setApplicationName(String.valueOf(annotationAttributes.get("applicationName")));
		}
	}
}
