/*
 * Checks that PlaybackChapterPresenterImpl.setData turns each page entry of a parsed commands file
 * into a chapter in the PlaybackDataManage singleton, with the page's st value as the shown time.
 */
package com.zalrerex.sdk.presenter.playback;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;
import com.zalrerex.sdk.module.ChapterEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackChapterPresenterImplTest {

    /**
     * The singleton keeps its lists between tests, so it is emptied after each one.
     */
    @After
    public void tearDown() {
        PlaybackDataManage.getInstance().releaseAll();
    }

    @Test
    public void pagesOfTheCommandsFileBecomeChapters() {
        // Two pages: the first has a drawfile name and no inline draws, the second has st 42.5 and
        // one inline draw.
        PlaybackCommandBean bean = new Gson().fromJson("{\"broadcast\":\"\",\"pages\":["
                + "{\"page\":{\"t\":1,\"name\":\"Intro\",\"p\":1,\"st\":0,\"c\":\"http://127.0.0.1/t/|1|0|0|0|320\"},\"drawfile\":\"1.json\"},"
                + "{\"page\":{\"t\":1,\"name\":\"Sets\",\"p\":2,\"st\":42.5,\"c\":\"http://127.0.0.1/t/|2|0|0|0|320\"},"
                + "\"draw\":[{\"t\":2,\"st\":43.1,\"p\":2,\"x\":\"1\",\"c\":\"line\"}]}]}", PlaybackCommandBean.class);

        new PlaybackChapterPresenterImpl().setData(bean.pages);

        List<ChapterEntity> chapters = PlaybackDataManage.getInstance().getChapterList();
        assertEquals(2, chapters.size());
        // 42.5 is kept as written, not rounded to whole seconds.
        assertEquals("42.5", chapters.get(1).getShowTime());
    }
}
