package com.couchbase.lite;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of a small replacement of Couchbase Lite (not served here): a named database of documents by
 * id, written to one JSON file in NAME.cblite2 under the configured directory on every save, so
 * that the database opened again under the same name holds them.
 */
public final class Database {
    private static final Gson GSON = new Gson();

    private final String name;
    private final File file;
    private final Map<String, Map<String, Object>> documents;

    public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
        this.name = name;
        File dir = new File(config.getDirectory(), name + ".cblite2");
        dir.mkdirs();
        file = new File(dir, "documents.json");
        documents = file.exists() ? read() : new LinkedHashMap<>();
    }

    public String getName() {
        return name;
    }

    public synchronized Document getDocument(String id) {
        Map<String, Object> data = documents.get(id);
        return data == null ? null : new Document(id, data);
    }

    /** A save replaces the document stored under the same id. */
    public synchronized void save(MutableDocument document) throws CouchbaseLiteException {
        documents.put(document.getId(), document.toMap());
        try (Writer writer = new FileWriter(file)) {
            GSON.toJson(documents, writer);
        } catch (IOException e) {
            throw new CouchbaseLiteException("cannot write " + file, e);
        }
    }

    synchronized List<Map<String, Object>> getAllDocuments() {
        return new ArrayList<>(documents.values());
    }

    private Map<String, Map<String, Object>> read() throws CouchbaseLiteException {
        try (Reader reader = new FileReader(file)) {
            return GSON.fromJson(reader, new TypeToken<LinkedHashMap<String, Map<String, Object>>>() {}.getType());
        } catch (IOException | JsonParseException e) {
            throw new CouchbaseLiteException("cannot read " + file, e);
        }
    }
}
