/*
 * A pair of callbacks for cast actions, each given a ClingActionEvent that describes the result.
 */
package callback;

import com.norvino.cling.entity.ClingActionEvent;

/**
 * 投屏操作的回调，在非UI线程调用
 */
public interface ClingListener {

    void onSuccess(ClingActionEvent event);

    void onFailure(ClingActionEvent event);
}
