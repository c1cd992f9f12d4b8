package com.zalrerex.sdk.http;

import static org.junit.Assert.assertEquals;

import com.zalrerex.sdk.model.bean.StreamBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaUrlConfigTest {

    @Test
    public void streamOfAVideoCommandGivesRtmpThenFlvAddress() {
        StreamBean stream = StreamBean.objectFromData("{\"type\":0,\"domain\":\"live.test\",\"app\":\"room\","
                + "\"path\":\"s_100\",\"query\":\"k=1\",\"hosts\":{\"rtmp\":\"r.\",\"flv\":\"f.\"},\"ext\":{\"flv\":\".flv\"}}");
        final List<String> urls = new ArrayList<>();
        MediaUrlConfig.GetUrlCallback callback = new MediaUrlConfig.GetUrlCallback() {
            @Override
            public void onGetUrl(String url) {
                urls.add(url);
            }
        };
        MediaUrlConfig config = MediaUrlConfig.getInstance();
        config.reset();
        config.setStream(stream);

        config.fetchUrl(callback);
        config.fetchUrl(callback);

        assertEquals("rtmp://r.live.test/room/s_100?k=1", urls.get(0));
        assertEquals("https://f.live.test/room/s_100.flv?k=1", urls.get(1));
        config.reset();
    }
}
