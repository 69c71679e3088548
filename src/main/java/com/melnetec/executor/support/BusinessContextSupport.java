/*
 * Captures, restores and clears per-record business context through a ContextListener bean. The
 * name-to-JSON pairs are stored as rows keyed by the executor record id. loadBusinessContext reads
 * the listener's current map on the saving thread and stores one row per entry. setBusinessContext
 * reads those rows back and hands them to the listener on the executing thread.
 * cleanBusinessContext reads them again so the listener can clear the same entries. Each method
 * returns early when no ContextListener bean is found, or when the map or row list it needs is
 * empty.
 */
package com.melnetec.executor.support;

import com.melnetec.executor.context.ConsistencyContext;
import com.melnetec.executor.context.ConsistencyContextHolder;
import com.melnetec.executor.dal.BusinessContextRecordMapper;
import com.melnetec.executor.dal.entity.BusinessContextRecord;
import com.melnetec.executor.listener.ContextListener;
import com.melnetec.executor.util.AsyncExecutorApplicationContentUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 业务上下文支持
 *
 */
public class BusinessContextSupport {

    /**
     * This is the single shared instance; the constructor is private, and the class keeps no
     * fields besides this one.
     */
    public static BusinessContextSupport businessContextSupport = new BusinessContextSupport();


    public static BusinessContextSupport getInstance() {
        return businessContextSupport;
    }

    private BusinessContextSupport() {}


    /**
     * 加载业务上下文，记录ID取自当前线程的一致性上下文。
     */
    public void loadBusinessContext() {

        ConsistencyContext context = ConsistencyContextHolder.getContext();
        // This needs a registered context whose record id is already set, so it must run after the
        // record is saved.
        Long recordId = context.getRecordId();

        loadBusinessContextByRecordId(recordId);

    }

    /**
     * 加载业务上下文
     * @param recordId
     */
    public void loadBusinessContextByRecordId( Long recordId ) {

        // Without a listener bean, context capture is skipped entirely.
        ContextListener contextListener = AsyncExecutorApplicationContentUtil.getBean(ContextListener.class);
        if (Objects.isNull(contextListener)) {
            return ;
        }

        Map<String, String> contextMap = contextListener.getContext();

        // A null or empty map means there is nothing to save, so no insert is issued.
        if (MapUtils.isEmpty(contextMap)) {
            return ;
        }
        List<BusinessContextRecord> list = new ArrayList<>(contextMap.size());

        // Each entry becomes one row: an entry named a with JSON j gives a row with contextName a,
        // contextJsonStr j and this record id.
        for (Map.Entry<String, String> entry : contextMap.entrySet()) {
            BusinessContextRecord record = new BusinessContextRecord();
            record.setExecutorRecordId(recordId);
            record.setContextName(entry.getKey());
            record.setContextJsonStr(entry.getValue());
            list.add(record);
        }

        BusinessContextRecordMapper bean = AsyncExecutorApplicationContentUtil.getBean(BusinessContextRecordMapper.class);

        bean.batchSave(list);

    }




    /**
     * 设置上下文
     * @param recordId
     */
    public void setBusinessContext( long recordId) {

        ContextListener contextListener = AsyncExecutorApplicationContentUtil.getBean(ContextListener.class);
        if (Objects.isNull(contextListener)) {
            return ;
        }

        BusinessContextRecordMapper mapper = AsyncExecutorApplicationContentUtil.getBean(BusinessContextRecordMapper.class);
        List<BusinessContextRecord> businessContextRecords = mapper.listByExecutorRecordId(recordId);

        // If no rows exist for this record, the listener is left untouched.
        if (CollectionUtils.isEmpty(businessContextRecords)) {
            return ;
        }

        // If two rows share a context name, the later one in the list wins.
        Map<String, String> contextMap = businessContextRecords.stream().collect(Collectors.toMap(BusinessContextRecord::getContextName, BusinessContextRecord::getContextJsonStr, (o1, o2) -> o2));

       contextListener.setContext(contextMap);
    }

    /**
     * 清空上下文
     * @param recordId
     */
    public void cleanBusinessContext(long recordId){


        ContextListener contextListener = AsyncExecutorApplicationContentUtil.getBean(ContextListener.class);
        if (Objects.isNull(contextListener)) {
            return ;
        }

        BusinessContextRecordMapper mapper = AsyncExecutorApplicationContentUtil.getBean(BusinessContextRecordMapper.class);
        List<BusinessContextRecord> businessContextRecords = mapper.listByExecutorRecordId(recordId);

        if (CollectionUtils.isEmpty(businessContextRecords)) {
            return ;
        }

        // These are the same rows setBusinessContext read, so the listener is asked to clear the
        // entries it was given.
        Map<String, String> contextMap = businessContextRecords.stream().collect(Collectors.toMap(BusinessContextRecord::getContextName, BusinessContextRecord::getContextJsonStr));

        // 清空上下文对象。
        contextListener.clear(contextMap);
    }

}
