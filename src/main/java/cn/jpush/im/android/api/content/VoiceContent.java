package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import java.io.File;
import java.io.FileNotFoundException;

public class VoiceContent extends MessageContent {

    private String localPath;
    private int duration;

    public VoiceContent(File voice, int duration) throws FileNotFoundException {
        if (voice == null || !voice.exists()) {
            throw new FileNotFoundException(String.valueOf(voice));
        }
        this.contentType = ContentType.voice;
        this.localPath = voice.getAbsolutePath();
        this.duration = duration;
    }
}
