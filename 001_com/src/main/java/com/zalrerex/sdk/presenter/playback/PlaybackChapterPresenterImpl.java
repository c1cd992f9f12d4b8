/*
 * Turns the page records of a playback command set into chapter entries and hands them to the
 * shared PlaybackDataManage store. setData rebuilds the chapter list from scratch on every call,
 * and release drops both the chapter list and the page list it was given.
 */
package com.zalrerex.sdk.presenter.playback;

import com.zalrerex.media.player.stats.Utils;
import com.zalrerex.sdk.data.PlaybackDataManage;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.bean.PlaybackCommandBean;
import com.zalrerex.sdk.module.ChapterEntity;

import java.util.ArrayList;
import java.util.List;

public class PlaybackChapterPresenterImpl{
    private ArrayList<PlaybackCommandBean.PageData> pageDataList;
    private ArrayList<ChapterEntity>                chapterEntities;
    public PlaybackChapterPresenterImpl() {
        chapterEntities = new ArrayList<>();
    }

    /**
     * Keeps the caller's list by reference. A null list throws at the loop. A page whose c field
     * has fewer than six |-separated parts, or a non-numeric part 5, also throws.
     */
    public void setData(ArrayList<PlaybackCommandBean.PageData> pageDataList) {
        this.pageDataList = pageDataList;
        if (chapterEntities != null) {
            chapterEntities.clear();
        } else {
            chapterEntities = new ArrayList<>();
        }
        ZalreRexLogger.i("解析章节数据");
        ChapterEntity chapterEntity;
        PlaybackCommandBean.PageData.Page page;
        for (PlaybackCommandBean.PageData pageData : pageDataList) {
            page = pageData.page;
            chapterEntity = new ChapterEntity();
            chapterEntity.setCourseName(page.name);
            chapterEntity.setPage(String.valueOf(page.p));
            chapterEntity.setTime(page.st + "");
            //取出c,解析并生成缩略图地址
            String[] thumb = page.c.split("\\|");
            //解析,取出缩略图
            int widthInfo = Integer.parseInt(thumb[5]);
            // The thumbnail URL joins part 0 of c, the page number, an underscore, part 5 and
            // "_s.jpg". For c "a|b|c|d|e|320" and p 3 it is "a3_320_s.jpg".
            chapterEntity.setThumb(thumb[0] + page.p + "_" + widthInfo + "_s.jpg");
            this.chapterEntities.add(chapterEntity);
        }
        // The chapters go to PlaybackDataManage through partition with a size of 100, one append
        // call per sublist, in order.
        List<List<ChapterEntity>> subs = Utils.partition(chapterEntities, 100);
        for (int i = 0, size = subs.size(); i < size; i++) {
            PlaybackDataManage.getInstance().appendChapterList(subs.get(i));
        }
    }

    /**
     * This also clears the list passed to setData, since that list is held by reference.
     */
    public void release() {
        if (chapterEntities != null) {
            chapterEntities.clear();
            chapterEntities = null;
        }
        if (pageDataList != null) {
            pageDataList.clear();
            pageDataList = null;
        }
    }
}
