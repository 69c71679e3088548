/*
 * Value key made of label, bean name, method name and parameter types; equals and hashCode use all
 * four fields, null-tolerantly, so instances can serve as map or set keys.
 */
package com.melnetec.executor.dal.entity;

import com.google.common.base.Objects;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class ConsistencyKey {

    private String label;

    private String beanName;

    private String methodName;

    private String paramTypes;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals a ConsistencyKey.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConsistencyKey that = (ConsistencyKey) o;
        return Objects.equal(label, that.label) &&
                Objects.equal(beanName, that.beanName) &&
                Objects.equal(methodName, that.methodName) &&
                Objects.equal(paramTypes, that.paramTypes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(label, beanName, methodName, paramTypes);
    }
}
