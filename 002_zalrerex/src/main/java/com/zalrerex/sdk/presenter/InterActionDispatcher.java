/*
 * Forwards each entity of a list, in list order, to the single IMultiMediaViewDispatcher given to
 * setMultiMediaDispatcher. Lists that arrive while no target is set, or that are null, are dropped
 * without any notice.
 */
package com.zalrerex.sdk.presenter;

import com.zalrerex.sdk.module.InterActionEntity;

import java.util.List;

/**
 * 互动事件分发：初始化列表和 socket 的 interaction 事件按顺序交给多媒体视图
 */
public class InterActionDispatcher {
    private IMultiMediaViewDispatcher multiMediaDispatcher;

    public void setMultiMediaDispatcher(IMultiMediaViewDispatcher multiMediaDispatcher) {
        this.multiMediaDispatcher = multiMediaDispatcher;
    }

    public void dispatchInterActionList(List<InterActionEntity> interActionList) {
        if (interActionList == null || multiMediaDispatcher == null) {
            return;
        }
        // Null elements are not filtered here; the target receives them as is.
        for (InterActionEntity entity : interActionList) {
            multiMediaDispatcher.dispatchInterAction(entity);
        }
    }
}
