/*
 * Sends one body-less request to im.server plus the path and reads the whole reply into memory as
 * UTF-8. The stream read is the input stream for 200 and the error stream otherwise. The
 * connection is closed in finally. If im.server is unset, the URL begins with "null" and new URL
 * throws MalformedURLException, an IOException, so callers report it like a server failure.
 */
package cn.jpush.im.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 聊天服务器的 HTTP 请求；服务器地址取自系统属性 im.server，如 http://127.0.0.1:8080 */
public class HttpUtils {

    /** 服务器未应答或应答错误 */
    public static final int ERROR_SERVER = 871310;

    /** 发送请求并返回响应内容，响应码不是 200 时抛出 IOException */
    public static String request(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("im.server") + path).openConnection();
        try {
            connection.setRequestMethod(method);
            int code = connection.getResponseCode();
            // getErrorStream may return null when there is no error body, hence the null check in
            // the loop below.
            InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                // The message is the code and the body, e.g. "404 not found" from the local test
                // server. Tasks pass it on to callbacks.
                throw new IOException(code + " " + body.toString("UTF-8"));
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
