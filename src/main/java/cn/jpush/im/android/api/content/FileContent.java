package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;

import java.io.File;
import java.io.FileNotFoundException;

public class FileContent extends MessageContent {

    /** 文件大小上限：100MB */
    public static final long MAX_FILE_SIZE = 100L * 1024 * 1024;

    private String localPath;
    private String fileName;

    public FileContent(File file, String fileName) throws FileNotFoundException, JMFileSizeExceedException {
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        if (file.length() > MAX_FILE_SIZE) {
            throw new JMFileSizeExceedException(file.getPath());
        }
        this.contentType = ContentType.file;
        this.localPath = file.getAbsolutePath();
        this.fileName = fileName;
    }
}
