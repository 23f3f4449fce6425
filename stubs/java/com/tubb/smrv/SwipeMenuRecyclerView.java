/*
 * Stand-in for com.tubb.smrv's SwipeMenuRecyclerView (not served by any registry this build can
 * reach): the app uses it as a plain RecyclerView.
 */
package com.tubb.smrv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SwipeMenuRecyclerView extends RecyclerView {
    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
