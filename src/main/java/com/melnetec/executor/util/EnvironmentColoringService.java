package com.melnetec.executor.util;

import org.springframework.core.Ordered;

/**
 * 环境染色接口
 */
public interface EnvironmentColoringService extends Ordered {

    /**
     * 自动化环境染色-get
     */
    String getColoring();
}
