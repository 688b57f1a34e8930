package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import java.util.HashMap;
import java.util.Map;

/** 消息内容，可附带字符串、数字和布尔类型的附加字段 */
public abstract class MessageContent {

    protected ContentType contentType;
    private Map<String, String> stringExtras = new HashMap<String, String>();
    private Map<String, Number> numExtras = new HashMap<String, Number>();
    private Map<String, Boolean> booleanExtras = new HashMap<String, Boolean>();

    public ContentType getContentType() {
        return contentType;
    }

    public void setStringExtra(String key, String value) {
        stringExtras.put(key, value);
    }

    public String getStringExtra(String key) {
        return stringExtras.get(key);
    }

    public void setNumberExtra(String key, Number value) {
        numExtras.put(key, value);
    }

    public Number getNumberExtra(String key) {
        return numExtras.get(key);
    }

    public void setBooleanExtra(String key, Boolean value) {
        booleanExtras.put(key, value);
    }

    public Boolean getBooleanExtra(String key) {
        return booleanExtras.get(key);
    }

    public void setExtras(Map<String, String> extras) {
        stringExtras = new HashMap<String, String>(extras);
    }
}
