/*
 * Stores and reads named context entries in a JDBC table whose name is the configured prefix plus
 * business_context_record, keyed by executor_record_id. batchSave writes all entries in one
 * batched insert, listByExecutorRecordId reads them back, and deleteByexecutorRecordId removes
 * them.
 */
package com.melnetec.executor.dal;

import com.melnetec.executor.dal.entity.BusinessContextRecord;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class BusinessContextRecordMapperImpl implements BusinessContextRecordMapper {
    @Autowired
    private JdbcTemplate jdbcTemplate;
    /**
     * With prefix demo_ the table becomes demo_business_context_record.
     */
    @Value("${executor.datasource.tableName_prefix:}")
    private String tableNamePrefix;
    private static final String coreTableName = "business_context_record";

    // SQL hint that routes the statement to the primary database
    private static final String RAINBOW_MASTER_PREFIX = "/*DW: primary=true :DW*/";


    @Override
    public int batchSave(List<BusinessContextRecord> businessContextRecordList) {
        String tableName = tableNamePrefix + coreTableName;
        String sql = " INSERT INTO " + tableName +
                " (id, executor_record_id, context_name, context_json_str) " +
                " VALUES (null,?, ?, ?) ";
        // One parameter array per entry, in the insert's column order; the literal null leaves id
        // to the database.
        List<Object[]> objectList = new ArrayList<>();
        for (BusinessContextRecord businessContextRecord : businessContextRecordList) {
            objectList.add(new Object[]{businessContextRecord.getExecutorRecordId(),
                    businessContextRecord.getContextName(), businessContextRecord.getContextJsonStr()});
        }
        jdbcTemplate.batchUpdate(sql, objectList);
        // Returns 0 whatever the batch wrote.
        return 0;
    }

    @Override
    public List<BusinessContextRecord> listByExecutorRecordId(long executorRecordId) {
        String tableName = tableNamePrefix + coreTableName;
        // Only this read carries the primary-routing hint; the insert and delete carry none.
        String sql = RAINBOW_MASTER_PREFIX + "select id, executor_record_id, context_name, context_json_str" +
                " from  " + tableName + " where executor_record_id = ?";
        RowMapper<BusinessContextRecord> rowMapper = (result, rowNum) -> {
            BusinessContextRecord record = new BusinessContextRecord();
            // wasNull reports on the last column read, here this row's id.
            long id = result.getLong(1);
            // A row with a null id still yields an entry: an empty record, with none of its other
            // columns read.
            if (result.wasNull()) {
                return record;
            }
            record.setId(id);
            record.setExecutorRecordId(result.getLong(2));
            record.setContextName(result.getString(3));
            record.setContextJsonStr(result.getString(4));

            return record;
        };

        // An id with no rows gives an empty list.
        return jdbcTemplate.query(sql, new Object[]{executorRecordId}, rowMapper);
    }

    @Override
    public void deleteByexecutorRecordId(long id) {
        String tableName = tableNamePrefix + coreTableName;
        String sql = "delete from " + tableName + "  where executor_record_id = ? ";
        // Removes every row for that executor record id, not one row by primary key.
        jdbcTemplate.update(sql, new Object[]{id});

    }
}
