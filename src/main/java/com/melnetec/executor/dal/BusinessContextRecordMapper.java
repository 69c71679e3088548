/*
 * Declares storage for named context entries tied to one executor record: batch insert, list by
 * that record's id, and delete by it.
 */
package com.melnetec.executor.dal;

import com.melnetec.executor.dal.entity.BusinessContextRecord;

import java.util.List;

public interface BusinessContextRecordMapper  {

    int batchSave(List<BusinessContextRecord> businessContextRecordList);

    List<BusinessContextRecord> listByExecutorRecordId(long executorRecordId);

    void deleteByexecutorRecordId(long executorRecordId);

}
