package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageContent extends MessageContent {

    private String localPath;

    public ImageContent(File image) throws FileNotFoundException {
        if (image == null || !image.exists()) {
            throw new FileNotFoundException(String.valueOf(image));
        }
        this.contentType = ContentType.image;
        this.localPath = image.getAbsolutePath();
    }
}
