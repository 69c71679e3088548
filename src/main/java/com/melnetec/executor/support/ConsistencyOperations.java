/*
 * Contract for running one intercepted method invocation.
 */
package com.melnetec.executor.support;

import org.aopalliance.intercept.MethodInvocation;

public interface ConsistencyOperations {


    void execute(MethodInvocation invocation);


}
