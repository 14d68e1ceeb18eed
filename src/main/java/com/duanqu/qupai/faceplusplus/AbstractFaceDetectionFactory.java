/*
 * Serializes and deserializes objects as JSON through one shared Jackson ObjectMapper. Each
 * IOException becomes a log entry plus a null or false result instead of a thrown exception. The
 * read methods map a file or stream onto a requested class, and the write methods store a
 * FacesTemplate to a stream or file, so callers must check the result themselves.
 */
package com.duanqu.qupai.faceplusplus;

import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AbstractFaceDetectionFactory {

    public final static String TAG = "AbstractFaceDetectionFactory";

    private final ObjectMapper mapper = new ObjectMapper();

    public AbstractFaceDetectionFactory() {
        // Unknown JSON properties are skipped rather than failing the read, and written JSON is
        // indented; both settings apply to every later call on this instance.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);

    }

    /**
     * Returns null when the file can't be read or its content doesn't map onto type.
     */
    public <T> T readObject(File file, Class<? extends T> type) {
        T object;
        try {
            object = mapper.readValue(file, type);
        }
        catch (IOException e) {
            Log.e(TAG, "failed to read " + file + " as " + type, e);
            object = null;
        }
        return object;
    }

    public <T> T readObject(InputStream input, Class<? extends T> type) {
        T object;
        try {
            object = mapper.readValue(input, type);
        }
        catch (IOException e) {
            Log.e(TAG, "failed to read stream as " + type, e);
            object = null;
        }
        finally {
            try {
                input.close();
            }
            catch (IOException ignored) {
            }
        }
        return object;
    }

    public FacesTemplate readFaceTemplate(String path) {
        File file = new File(path);
        return readObject(file, FacesTemplate.class);
    }

    public boolean writeFacesTemplate(OutputStream output, FacesTemplate template) {

        boolean ret;

        try {
            mapper.writeValue(output, template);
            ret = true;
        }
        catch (IOException e) {
            Log.e(TAG, "writeFacesTemplate", e);
            ret = false;
        }

        return ret;
    }

    public boolean writeFacesTemplate(File output, FacesTemplate template) {
        boolean ret;

        try {
            // FileOutputStream truncates an existing file before the template is written into it.
            FileOutputStream fileOutputStream = new FileOutputStream(output);
            writeFacesTemplate(fileOutputStream, template);
            ret = true;
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "writeFacesTemplate failure", e);
            ret = false;
        }
        return ret;
    }



}
