/*
 * Collects MD5 hashes of generated JSON texts in one process-wide instance. Each put records the
 * text's own hash under its table name and also feeds the text into a running digest. toJsonString
 * reports both as {"each_table": {...}, "overall": "..."} in lowercase hex.
 */
package com.milevo;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonMD5HashGenerator {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private MessageDigest md_ = DigestUtils.getMd5Digest();
    /**
     * Case-insensitive order sorts the table names, and names that differ only in case share one
     * entry, with the later hash replacing the earlier one.
     */
    private Map<String, String> innerMD5HashMap_ = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER); // treemap for sorting.

    private JsonMD5HashGenerator() {
    }

    private Map<String, Object> generateMD5HashMap() {
        Map<String, Object> resultMap = Maps.newLinkedHashMap();
        resultMap.put("each_table", innerMD5HashMap_);

        try {
            // Digesting a clone leaves md_ as it is, so more puts can follow and repeated calls
            // give the same overall value. That value depends on the order of the puts, unlike the
            // sorted per-table map.
            MessageDigest md = (MessageDigest) md_.clone();
            String overallMD5 = Hex.encodeHexString(md.digest());
            resultMap.put("overall", overallMD5);
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        return resultMap;
    }

    public static JsonMD5HashGenerator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void putAndStoreMD5hash(String tableName, String jsonString) {
        // The same UTF-8 bytes that StringFileDumper writes, so the hashes match the files.
        md_.update(jsonString.getBytes(StandardCharsets.UTF_8));

        MessageDigest eachMD5 = DigestUtils.getMd5Digest();
        eachMD5.update(jsonString.getBytes(StandardCharsets.UTF_8));
        byte[] md5Bytes = eachMD5.digest();

        innerMD5HashMap_.put(tableName, Hex.encodeHexString(md5Bytes));
    }

    public void reset() {
        innerMD5HashMap_ = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER); // treemap for sorting.
        md_.reset();
    }

    public String toJsonString() throws IOException {
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(generateMD5HashMap());

    }

    private static class SingletonHolder {
        private static final JsonMD5HashGenerator INSTANCE = new JsonMD5HashGenerator();
    }
}
