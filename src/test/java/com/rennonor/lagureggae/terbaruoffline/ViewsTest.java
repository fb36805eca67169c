/*
 * Checks AspectRatioImageView's measuring, the screen list letting go of its adapter, and the
 * bitmap format of images loaded through the app's Glide setup. measure and imageView build a view
 * with the given attributes around a 200x100 drawable, so every expected size follows from a 2:1
 * ratio: the view keeps that ratio, fitted to the dimensions its flags name and, with ratios,
 * capped by fractions of a reference view's size.
 */
package com.rennonor.lagureggae.terbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** The views and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewKeepsItsDrawableRatioWithinItsLimits() {
        // Width flag: width 300 gives height 300/2 = 150, and the offered height of 1000 is not
        // used.
        assertEquals("300x150", measure(300, 1000, "width", null, null));
        assertEquals("100x50", measure(1000, 50, "height", null, null));
        // Both flags fit inside 300x120: width 300 would need 150, so height 120 limits and width
        // becomes 240.
        assertEquals("240x120", measure(300, 120, "width|height", null, null));
        // Ratios cap width at 0.5 of the 300 reference, 150, giving 75; with heightRatio 0.2 the
        // height cap is 60, so width drops to 120.
        assertEquals("150x75", measure(1000, 1000, "width|height", "0.5", "1"));
        assertEquals("120x60", measure(1000, 1000, "width|height", "0.5", "0.2"));

        // In a window, with a reference id that no ancestor holds: the walk ends at the window's root
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "width").addAttribute(R.attr.referenceView, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "1"));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        assertEquals("300x150", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    /** Measures a 200x100 drawable's view in a root of that size; with ratios, the root (300x300) is its reference. */
    private String measure(int width, int height, String flags, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, flags);
        FrameLayout root = new FrameLayout(app);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.referenceView, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
            // The root carries the id the reference attribute names, so the view finds it among
            // its ancestors.
            root.setId(android.R.id.content);
            root.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        }
        AspectRatioImageView view = imageView(attrs);
        // -1 is MATCH_PARENT, so the view is offered the root's exact size.
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /** The view with these attributes, showing a 200x100 drawable. */
    private AspectRatioImageView imageView(Robolectric.AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void screenListLetsGoOfItsAdapterWhenRemovedFromItsWindow() throws Exception {
        RecyclerView list = (RecyclerView) Host.open(Audio596286.class, null).findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFoundThroughTheManifestDecodesOpaqueImagesAsArgb8888() throws Exception {
        File jpeg = new File(app.getCacheDir(), "opaque.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // An RGB_565 image saved as JPEG has no alpha, so the decoded config shows the
            // configured choice rather than the source's.
            Bitmap.createBitmap(8, 4, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AtomicReference<Bitmap> loaded = new AtomicReference<Bitmap>();
        // Glide.with(...) needs the support library, absent here: an always-started request manager stands in for it
        RequestManager glide = new RequestManager(app, listener -> listener.onStart(), () -> Collections.emptySet());
        glide.load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                loaded.set(bitmap);
            }
        });
        // Polls for up to 20 seconds, idling the main looper so a result posted there is
        // delivered.
        for (int i = 0; i < 2000 && loaded.get() == null; i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertEquals(Bitmap.Config.ARGB_8888, loaded.get().getConfig());
    }
}
