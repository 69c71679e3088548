/*
 * Stores, finds and removes executor record documents in a MongoDB collection named from
 * configuration (default executorRecordMongo), with lookup and removal matching on the document's
 * key field.
 */
package com.melnetec.executor.dal;

import com.melnetec.executor.dal.entity.ExecutorRecordMongo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class ExecuteRecordMongoRepo  {
    @Autowired
    private MongoTemplate mongoTemplate;
    @Value("${executor.datasource.mongodb.tableName:executorRecordMongo}")
    private String tableName;

    public void insert(ExecutorRecordMongo record) {
        // MongoTemplate.save inserts the document, or replaces an existing one with the same id.
        mongoTemplate.save(record,tableName);

    }

    public ExecutorRecordMongo selectOne(String key) {
        Query query = new Query(Criteria.where("key").is(key));
        // Returns the first document with that key, or null when none has it.
        return mongoTemplate.findOne(query, ExecutorRecordMongo.class, tableName);
    }

    public void delete(String key) {
        Query query = new Query(Criteria.where("key").is(key));
        // Removes every document with that key, not only the first.
        mongoTemplate.remove(query, ExecutorRecordMongo.class, tableName);

    }
}
