/*
 * Sends one file to a server as a multipart/form-data POST and reports the outcome through
 * UploadListener callbacks. uploadFile writes the part header, streams the file in chunks of at
 * most 1 MiB, calling onProgress after each, then closes the boundary. It reads the whole response
 * as UTF-8 text and URL-decodes it; on HTTP 200 it passes the text to handlerResponse, which turns
 * the JSON into onSuccess or onFail. onFinish runs in the finally block, so it comes after any
 * onSuccess or onFail, including the one sent for an IOException. The listener may be null, and
 * every callback checks for that.
 */
package com.dalsanix.cherrymusic.http;

import com.dalsanix.cherrymusic.utils.LogHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 文件上传操作工具类
 */
public class FileUploadUtil {

    /**
     * Callbacks run on the thread that called uploadFile; onProgress receives bytes written so far
     * and the size reported by available().
     */
    public interface UploadListener {
        void onProgress(long completedSize, long totalSize);

        void onSuccess(String imgUrl);

        void onFail(String errorMsg);

        void onFinish();
    }

    /**
     * 上传单个文件
     *
     * @param url        上传url
     * @param file       文件
     * @param listener   上传监听
     */
    public static void uploadFile(String url, File file, UploadListener listener) {
        String filename = file.getName();
        // Text after the last dot, e.g. "clip.mp4" gives "mp4"; with no dot lastIndexOf is -1, so
        // the whole name is used.
        String end = filename.substring(filename.lastIndexOf(".") + 1);
        String newLine = "\r\n";
        String prefix = "--";
        // The same boundary must appear in the Content-Type header and in the delimiter lines
        // written before and after the file body.
        String boundary = "*****";
        int x;
        try {
            HttpURLConnection conn;

            int maxBufferSize = 1024 * 1024;
            FileInputStream fileInputStream = new FileInputStream(file);
            URL uri = new URL(url);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST"); // Post方式
            conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");

            conn.setRequestProperty("Content-Type", "multipart/form-data;"
                    + "boundary=" + boundary);
            conn.setRequestProperty("uploaded_file", filename);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(prefix + boundary + newLine);
            dos.writeBytes("Content-Disposition: form-data; name=\""
                    + "uploaded_file" + "\";" + "filename=\"" + filename + "\""
                    + newLine);
            // Only the exact lowercase "mp4" becomes video/mp4; "png" gives image/png and "MP4"
            // gives image/MP4.
            if (end.equals("mp4"))
                dos.writeBytes("Content-Type: video/" + end + newLine);
            else
                dos.writeBytes("Content-Type: image/" + end + newLine);
            // The blank line ends the part headers; every byte after it is file content.
            dos.writeBytes(newLine);
            int totalSize = fileInputStream.available(); // 获取文件大小
            int bytesAvailable = totalSize;
            // The first chunk is capped at 1 MiB, so a 300 KB file is sent as a single chunk.
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            x = fileInputStream.read(buffer, 0, bufferSize);

            int size = 0;
            // The next chunk is read before progress is reported. Once available() drops to 0,
            // bufferSize becomes 0 and read(buffer, 0, 0) returns 0, which ends the loop.
            while (x > 0) {
                dos.write(buffer, 0, bufferSize);
                // Progress counts each chunk once it is written; for a 2.5 MiB file the reports
                // are 1 MiB, 2 MiB, then 2.5 MiB.
                size += bufferSize; // 计算上传进度

                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                x = fileInputStream.read(buffer, 0, bufferSize);

                if (listener != null) {
                    listener.onProgress(size, totalSize);
                }
            }

            dos.writeBytes(newLine);
            // The closing delimiter carries a trailing "--" ("--*****--"), which marks the end of
            // the multipart body.
            dos.writeBytes(prefix + boundary + prefix + newLine);

            // Asking for the response code finishes the request and waits for the server's reply.
            int code = conn.getResponseCode();
            String msg = conn.getResponseMessage();
            // 返回返回信息
            InputStream isr = conn.getInputStream();
            // readLine strips line terminators, so the lines are joined with no separator.
            InputStreamReader unr = new InputStreamReader(isr, "utf-8");
            BufferedReader br = new BufferedReader(unr);

            String result = "";
            String sl;
            while ((sl = br.readLine()) != null) {
                result += sl;
            }

            br.close();
            isr.close();

            // The body is decoded before JSON parsing: '+' becomes a space and %XX sequences
            // become characters.
            result = java.net.URLDecoder.decode(result, "utf-8");
            LogHelper.trace("uploadFile " + file.getName() + " success:" + result);
            LogHelper.trace("uploadFile " + file.getName() + " response:" + code + "," + msg);

            if (code == HttpURLConnection.HTTP_OK) {
                handlerResponse(result, listener);
            } else {
                if (listener != null) {
                    listener.onFail(msg);
                }
            }

            fileInputStream.close();

            dos.flush();
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.trace("uploadFile " + file.getName() + " fail " + e.getMessage());
            if (listener != null) {
                listener.onFail(e.getMessage());
            }
        } finally {
            LogHelper.trace("uploadFile " + file.getName() + " finish");
            if (listener != null) {
                listener.onFinish();
            }
        }
    }

    /**
     * Expects {"state":0,"data":{"uri":...}}. State 0 with "data" absent or null fails with "no
     * return uri". Any other state fails with the "msg" value. Malformed JSON, or a missing state,
     * uri or msg, fails with the JSONException message. The return after onSuccess keeps onFail
     * from also being called.
     */
    private static void handlerResponse(String jsonData, UploadListener listener) {
        String errMsg;
        try {
            JSONObject json = new JSONObject(jsonData);
            int code = json.getInt("state");
            if (code == 0) {
                if (!json.isNull("data")) {
                    JSONObject data = json.getJSONObject("data");
                    String url = data.getString("uri");
                    if (listener != null) {
                        listener.onSuccess(url);
                    }
                    return;
                }
                errMsg = "no return uri";
            } else {
                errMsg = json.getString("msg");
                try {
                    // This is a second decode, because the whole body was already decoded once:
                    // "%2520" becomes "%20" on the first pass and " " here.
                    errMsg = URLDecoder.decode(errMsg, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        }

        if (listener != null) {
            listener.onFail(errMsg);
        }

    }

}
