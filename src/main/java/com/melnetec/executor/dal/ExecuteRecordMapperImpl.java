/*
 * Persists executor records in a JDBC table named by the configured prefix plus a configurable
 * core name, all through one Spring JdbcTemplate. Each insert writes the generated id back onto
 * the passed entity, so later updates can address the row. changeStatus, updateMessage,
 * increaseVersion and setNextExecuteTime match on id and the caller's version and raise it,
 * returning 0 when the row's version has moved on; the other updates match on id, status or
 * executor name alone. Every select carries the primary-routing hint and maps columns by position,
 * so each select list and its mapper must stay in step.
 */
package com.melnetec.executor.dal;

import com.melnetec.executor.context.GloablePropertiesManager;
import com.melnetec.executor.dal.entity.ExecutorRecord;
import com.melnetec.executor.enums.ExecutorRecordStatus;
import com.melnetec.executor.util.DateUtils;
import com.google.common.base.Strings;
import com.poizon.fusion.utils.JsonUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class ExecuteRecordMapperImpl implements ExecuteRecordMapper {
    private static final Logger log = LoggerFactory.getLogger(ExecuteRecordMapperImpl.class);
    @Autowired
    private JdbcTemplate jdbcTemplate;
    /**
     * With prefix demo_ and the default core name the table is demo_t_executor_record.
     */
    @Value("${executor.datasource.tableName_prefix:}")
    private String tableNamePrefix;
    @Value("${executor.datasource.tableName:t_executor_record}")
    private String coreTableName;

    // SQL hint that routes the statement to the primary database
    private static final String RAINBOW_MASTER_PREFIX = "/*DW: primary=true :DW*/";


    @Override
    public void insert(ExecutorRecord record) {
        String tableName = tableNamePrefix + coreTableName;
        log.info("一致性框架执行记录:{}", JsonUtils.serialize(record));
        // Columns not listed here, such as retry_times, version and framework_version, take
        // whatever the table supplies.
        String sql = "insert into " + tableName +
                "(id, executor_name, executor_bean_name, request_clazz, referene_no, status, next_execute_time, max_retry_times, message,application_name) " +
                "values(null,?, ?,?,?,?,?,?,?,?)";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            PreparedStatement ps =
                    connection.prepareStatement(sql, new String[]{"id"});
            ps.setString(1, record.getExecutorName());
            ps.setString(2, record.getExecutorBeanName());
            ps.setString(3, record.getRequestClazz());
            ps.setString(4, record.getReferenceNo());
            ps.setString(5, record.getStatus());
            // next_execute_time is bound as DateUtils-formatted text rather than a timestamp;
            // every update that sets it does the same.
            ps.setString(6, DateUtils.formatDateTime(record.getNextExecuteTime()));
            ps.setInt(7, record.getMaxRetryTimes());
            // Null message and application name are stored as empty strings; executor name, bean
            // name, class, reference and status go in as given.
            ps.setString(8, Strings.nullToEmpty(record.getMessage()));
            ps.setString(9, Strings.nullToEmpty(record.getApplicationName()));
            return ps;
        }, keyHolder);
        // Reads the generated key through its string form and sets it on the caller's record, so
        // the object carries its new id after the call.
        record.setId(Long.parseLong(keyHolder.getKey().toString()));
    }

    @Override
    public void insertV2(ExecutorRecord entity) {
        String tableName = tableNamePrefix + coreTableName;
        // Unlike insert, this also writes method name, active profiles, retry count, parameter
        // types, serializer listener and framework version, which the version-2 poll filters on or
        // reads back.
        String sql = "insert into " + tableName +
                "(id, executor_name, executor_bean_name, request_clazz, referene_no, status, next_execute_time, max_retry_times, message,method_name,active_profiles,last_throwable_msg,retry_times,param_types,serializer_listener,framework_version,application_name) " +
                "values(null,?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            PreparedStatement ps =
                    connection.prepareStatement(sql, new String[]{"id"});
            ps.setString(1, entity.getExecutorName());
            ps.setString(2, entity.getExecutorBeanName());
            ps.setString(3, entity.getRequestClazz());
            // Here a null reference number becomes an empty string; insert passes it as given.
            ps.setString(4, Strings.nullToEmpty(entity.getReferenceNo()));
            ps.setString(5, entity.getStatus());
            ps.setString(6, DateUtils.formatDateTime(entity.getNextExecuteTime()));
            ps.setInt(7, entity.getMaxRetryTimes());
            ps.setString(8, Strings.nullToEmpty(entity.getMessage()));
            ps.setString(9, entity.getMethodName());
            ps.setString(10, entity.getActiveProfiles());
            ps.setString(11, Strings.nullToEmpty(entity.getLastThrowableMsg()));
            ps.setInt(12, entity.getRetryTimes());
            ps.setString(13, entity.getParamTypes());
            ps.setString(14, Strings.nullToEmpty(entity.getSerializerListener()));
            ps.setInt(15, entity.getFrameworkVersion());
            ps.setString(16, Strings.nullToEmpty(entity.getApplicationName()));

            return ps;
        }, keyHolder);
        entity.setId(Long.parseLong(keyHolder.getKey().toString()));
    }

    @Override
    public int changeStatus(ExecutorRecord e) {
        String tableName = tableNamePrefix + coreTableName;
        log.info("一致性框架修改状态:{}", JsonUtils.serialize(e));
        // Compare-and-set on version and INIT status: for a record read at version 3, the first
        // call moves the row to the new status at version 4 and returns 1; a second call still
        // holding version 3, or any call once the row has left INIT, matches nothing and returns
        // 0.
        String sql = "update " + tableName + " set status = ?, version = version + 1 where id = ? and version = ? and status = 'INIT'";
        PreparedStatementSetter pss = new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setString(1, e.getStatus());
                ps.setLong(2, e.getId());
                ps.setInt(3, e.getVersion());
            }
        };
        return jdbcTemplate.update(sql, pss);
    }

    @Override
    public int updateStatus(ExecutorRecord e) {
        String tableName = tableNamePrefix + coreTableName;
        log.info("一致性框架修改状态:{}", JsonUtils.serialize(e));
        // No version check: any row not yet DONE gets the new status, run time, error text and
        // retry count, and its version still rises so later version-guarded calls holding the old
        // version fail. A DONE row is left unchanged and 0 is returned.
        String sql = "update " + tableName + " set status = ?,next_execute_time = ?,last_throwable_msg=? ,retry_times = ?,version = version + 1 where id = ? and status !='DONE'";
        PreparedStatementSetter pss = new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setString(1, e.getStatus());
                ps.setString(2, DateUtils.formatDateTime(e.getNextExecuteTime()));
                // A null error text is stored as an empty string.
                ps.setString(3, Strings.nullToEmpty(e.getLastThrowableMsg()));
                ps.setInt(4, e.getRetryTimes());
                ps.setLong(5, e.getId());
            }
        };
        return jdbcTemplate.update(sql, pss);
    }

    @Override
    public int updateStatusById(Long recordId, ExecutorRecordStatus status) {
        String tableName = tableNamePrefix + coreTableName;
        log.info("一致性框架修改状态:{},{}", recordId,status);
        // Writes the constant's name() as the status text and, like updateStatus, leaves DONE rows
        // untouched.
        String sql = "update " + tableName + " set status = ?,version = version + 1 where id = ? and status !='DONE'";
        PreparedStatementSetter pss = new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setString(1, status.name());
                ps.setLong(2, recordId);
            }
        };
        return jdbcTemplate.update(sql, pss);
    }

    @Override
    public int updateMessage(ExecutorRecord e) {
        String tableName = tableNamePrefix + coreTableName;
        log.info("一致性框架修改message开始");
        // Version-guarded like changeStatus but with no status condition; the message is bound
        // without the nullToEmpty step insert applies.
        String sql = "update " + tableName + " set message = ?,version = version + 1 where id = ? and version = ?";
        PreparedStatementSetter pss = new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setString(1, e.getMessage());
                ps.setLong(2, e.getId());
                ps.setInt(3, e.getVersion());
            }
        };
        return jdbcTemplate.update(sql, pss);
    }

    @Override
    public int increaseVersion(ExecutorRecord e) {
        String tableName = tableNamePrefix + coreTableName;
        log.info("修改一致性框架版本:{}", JsonUtils.serialize(e));
        // Changes only the version: returns 1 when the row still holds the caller's version, after
        // which every other holder of that version fails its guarded updates.
        String sql = "update " + tableName + " set version = version + 1 where id = ? and version = ?";
        PreparedStatementSetter pss = new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setLong(1, e.getId());
                ps.setInt(2, e.getVersion());
            }
        };
        return jdbcTemplate.update(sql, pss);
    }

    @Override
    public int setNextExecuteTime(ExecutorRecord e) {
        String tableName = tableNamePrefix + coreTableName;
        // Reschedules only a row still INIT at the caller's version, writing the new retry count
        // and formatted run time; a row whose status or version changed since it was read is left
        // alone and 0 is returned.
        String sql = "update " + tableName + " set retry_times = ?, next_execute_time = ?, version = version + 1 where id = ? and version = ? and status = 'INIT'";
        PreparedStatementSetter pss = new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setInt(1, e.getRetryTimes());
                ps.setString(2, DateUtils.formatDateTime(e.getNextExecuteTime()));
                ps.setLong(3, e.getId());
                ps.setInt(4, e.getVersion());
            }
        };
        return jdbcTemplate.update(sql, pss);
    }

    @Override
    public List<ExecutorRecord> getDoneExecuteRecordByPreviousDay(int previousDay, int limit) {
        String tableName = tableNamePrefix + coreTableName;
        // Reads DONE records of this application whose modify_time is at or before the value
        // DateUtils.minusDays returns for previousDay, at most limit rows and in no set order;
        // method name and parameter columns are not read.
        String sql = RAINBOW_MASTER_PREFIX + "select id, executor_name, executor_bean_name, request_clazz, referene_no, status, retry_times, next_execute_time, max_retry_times," +
                "version, message " +
                "from  " + tableName + "  where modify_time <= ? and status = 'DONE' and application_name =? limit ?";
        RowMapper<ExecutorRecord> rowMapper = (result, rowNum) -> {
            ExecutorRecord record = new ExecutorRecord();
            // wasNull reports on the last column read, here this row's id.
            long id = result.getLong(1);
            // A row with a null id still yields an entry: an empty record, with none of its other
            // columns read.
            if (result.wasNull()) {
                return record;
            }
            record.setId(id);
            record.setExecutorName(result.getString(2));
            record.setExecutorBeanName(result.getString(3));
            record.setRequestClazz(result.getString(4));
            record.setReferenceNo(result.getString(5));
            record.setStatus(result.getString(6));
            record.setRetryTimes(result.getInt(7));
            record.setNextExecuteTime(result.getTimestamp(8));
            record.setMaxRetryTimes(result.getInt(9));
            record.setVersion(result.getInt(10));
            record.setMessage(result.getString(11));

            return record;
        };
        // Bind order follows the placeholders: cutoff, application name from
        // GloablePropertiesManager, then limit.
        return jdbcTemplate.query(sql, new Object[]{DateUtils.minusDays(previousDay), GloablePropertiesManager.getApplicationName(), limit}, rowMapper);

    }

    @Override
    public List<ExecutorRecord> getTimeoutInitMessageRecordListV2(String timeout, int limit, String profiles) {
        String tableName = tableNamePrefix + coreTableName;
        // Picks version-2 records due by timeout in INIT or EXCEPTION, scoped to the given active
        // profile and this application, oldest next_execute_time first, at most limit rows; unlike
        // the version-1 poll it also reads method name, parameter types and serializer listener.
        String sql = RAINBOW_MASTER_PREFIX + "select id, executor_name, executor_bean_name, request_clazz, referene_no, status, retry_times, next_execute_time, max_retry_times," +
                "version, message,method_name,param_types,serializer_listener from  " + tableName + "  where next_execute_time <= ? and framework_version = 2" +
                " and status in ('INIT','EXCEPTION')  and active_profiles = ? and application_name = ? order by next_execute_time  limit ?";
        RowMapper<ExecutorRecord> rowMapper = (result, rowNum) -> {
            ExecutorRecord record = new ExecutorRecord();
            // wasNull reports on the last column read, here this row's id.
            long id = result.getLong(1);
            if (result.wasNull()) {
                return record;
            }
            record.setId(id);
            record.setExecutorName(result.getString(2));
            record.setExecutorBeanName(result.getString(3));
            record.setRequestClazz(result.getString(4));
            record.setReferenceNo(result.getString(5));
            record.setStatus(result.getString(6));
            record.setRetryTimes(result.getInt(7));
            record.setNextExecuteTime(result.getTimestamp(8));
            record.setMaxRetryTimes(result.getInt(9));
            record.setVersion(result.getInt(10));
            record.setMessage(result.getString(11));
            record.setMethodName(result.getString(12));
            record.setParamTypes(result.getString(13));
            record.setSerializerListener(result.getString(14));

            return record;
        };
        // Bind order matches the placeholders: timeout, profiles, application name, limit.
        return jdbcTemplate.query(sql, new Object[]{timeout, profiles, GloablePropertiesManager.getApplicationName(), limit}, rowMapper);
    }

    @Override
    public void deleteById(long id) {
        String tableName = tableNamePrefix + coreTableName;
        // Deletes by primary key; an unknown id deletes nothing.
        String sql = "delete from " + tableName + "  where id = ? ";
        jdbcTemplate.update(sql, new Object[]{id});

    }

    @Override
    public ExecutorRecord selectById(long id) {
        String tableName = tableNamePrefix + coreTableName;
        // queryForObject expects exactly one row, so an unknown id makes Spring throw
        // EmptyResultDataAccessException instead of returning null.
        return jdbcTemplate.queryForObject(RAINBOW_MASTER_PREFIX + "select id, executor_name, executor_bean_name, request_clazz, referene_no, status, retry_times, next_execute_time, max_retry_times," +
                "version, message from  " + tableName + " where " +
                " id = ?", new Object[]{id}, new RowMapper<ExecutorRecord>() {
            public ExecutorRecord mapRow(ResultSet result, int rowNum) throws SQLException {
                ExecutorRecord record = new ExecutorRecord();
                record.setId(result.getLong(1));
                record.setExecutorName(result.getString(2));
                record.setExecutorBeanName(result.getString(3));
                record.setRequestClazz(result.getString(4));
                record.setReferenceNo(result.getString(5));
                record.setStatus(result.getString(6));
                record.setRetryTimes(result.getInt(7));
                record.setNextExecuteTime(result.getTimestamp(8));
                record.setMaxRetryTimes(result.getInt(9));
                record.setVersion(result.getInt(10));
                record.setMessage(result.getString(11));
                return record;
            }
        });

    }

    @Override
    public int setStatusDone(final Long id) {
        String tableName = tableNamePrefix + coreTableName;
        // Marks the row DONE whatever its current status or version; once DONE, updateStatus and
        // updateStatusById no longer change it.
        String sql = "update " + tableName + " set status = ?, version = version + 1 where id = ? ";
        PreparedStatementSetter pss = new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setString(1, "DONE");
                ps.setLong(2, id);
            }
        };
        return jdbcTemplate.update(sql, pss);
    }

    @Override
    public int setStatusDone(final String name) {
        String tableName = tableNamePrefix + coreTableName;
        // Matches on executor_name, so every record with that name becomes DONE; the return value
        // counts the rows changed.
        String sql = "update " + tableName + " set status = ?, version = version + 1 where executor_name = ? ";
        PreparedStatementSetter pss = new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setString(1, "DONE");
                ps.setString(2, name);
            }
        };
        return jdbcTemplate.update(sql, pss);
    }

    @Override
    public int setStatusInitAndResetRetryTimes(Long id) {
        String tableName = tableNamePrefix + coreTableName;
        // Puts the row back to INIT with retry_times 1 and next_execute_time now, whatever its
        // current status, so a later poll with a timeout at or after now whose other filters match
        // picks it up again.
        String sql = "update " + tableName + " set status = ?, retry_times = ?, next_execute_time = ?, version = version + 1 where id = ? ";

        PreparedStatementSetter pss = new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setString(1, "INIT");
                ps.setInt(2,1);
                ps.setString(3,DateUtils.formatDateTime(new Date()));
                ps.setLong(4, id);
            }
        };
        return jdbcTemplate.update(sql, pss);
    }

    @Override
    public List<ExecutorRecord> getTimeoutInitMessageRecordList(String timeout, int limit) {
        String tableName = tableNamePrefix + coreTableName;
        // Version-1 poll: only framework_version 1 rows still INIT and due by timeout, oldest
        // first, at most limit rows; unlike the version-2 poll it filters on neither application
        // name nor active profile and skips EXCEPTION rows.
        String sql = RAINBOW_MASTER_PREFIX + "select id, executor_name, executor_bean_name, request_clazz, referene_no, status, retry_times, next_execute_time, max_retry_times," +
                "version, message from  " + tableName + "  where next_execute_time <= ?  and framework_version = 1" +
                " and status = 'INIT' order by next_execute_time  limit ?";
        RowMapper<ExecutorRecord> rowMapper = (result, rowNum) -> {
            ExecutorRecord record = new ExecutorRecord();
            // wasNull reports on the last column read, here this row's id.
            long id = result.getLong(1);
            if (result.wasNull()) {
                return record;
            }
            record.setId(id);
            record.setExecutorName(result.getString(2));
            record.setExecutorBeanName(result.getString(3));
            record.setRequestClazz(result.getString(4));
            record.setReferenceNo(result.getString(5));
            record.setStatus(result.getString(6));
            record.setRetryTimes(result.getInt(7));
            record.setNextExecuteTime(result.getTimestamp(8));
            record.setMaxRetryTimes(result.getInt(9));
            record.setVersion(result.getInt(10));
            record.setMessage(result.getString(11));

            return record;
        };

        return jdbcTemplate.query(sql, new Object[]{timeout, limit}, rowMapper);
    }

}
