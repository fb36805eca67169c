/*
 * A RecyclerView that clears its adapter whenever it leaves the window. It uses swapAdapter with
 * true, so the views already attached are removed and recycled. Each constructor only forwards to
 * the matching RecyclerView constructor.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter so its views are released together with this view
        swapAdapter(null, true);
    }

}
