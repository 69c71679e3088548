/*
 * Declares the persistence operations for executor records: inserting them, moving their status
 * with or without an optimistic version check, rescheduling them, fetching records due for
 * execution or finished long enough ago, and reading or deleting one by id.
 */
package com.melnetec.executor.dal;

import com.melnetec.executor.dal.entity.ExecutorRecord;
import com.melnetec.executor.enums.ExecutorRecordStatus;

import java.util.List;

public interface ExecuteRecordMapper {

    List<ExecutorRecord> getTimeoutInitMessageRecordList(String timeout, int limit);

    void insert(ExecutorRecord record);

    void insertV2(ExecutorRecord entity);

    int changeStatus(ExecutorRecord e);

    int updateStatus(ExecutorRecord e);

    int updateStatusById(Long id, ExecutorRecordStatus status);

    int updateMessage(ExecutorRecord e);

    int increaseVersion(ExecutorRecord e);

    int setNextExecuteTime(ExecutorRecord e);

    List<ExecutorRecord> getDoneExecuteRecordByPreviousDay(int previousDay, int limit);

    List<ExecutorRecord> getTimeoutInitMessageRecordListV2(String now, int limit, String activeProfiles);

    void deleteById(long id);

    ExecutorRecord selectById(long id);

    int setStatusDone(final Long id);

    int setStatusDone(String name);

    int setStatusInitAndResetRetryTimes(Long id);
}
