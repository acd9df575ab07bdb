/*
 * Checks the custom image and list views and the Glide setup under Robolectric, against the
 * application context Robolectric provides. The measure helper builds an AspectRatioImageView
 * around a 2:1 drawable inside a 300x300 anchor and returns its measured size as a "WxH" string,
 * so each assertion compares a single string. The detach test removes a DetachingRecyclerView from
 * a live window, and the Glide test reads the manifest's modules before inspecting the built Glide
 * instance by reflection.
 */
package com.mivorio.dev712667.app858675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** The two custom views and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets this field afresh.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Measures a 200x100 drawable in an AspectRatioImageView built from XML attributes; a height
     * of 0 is left unspecified, as a scroll view asks.
     */
    private String measure(String mode, String heightRatio, int width, int height) {
        // The ratio mode flags are given as text and joined with "|". The anchor id names
        // android:id/content, which the outer FrameLayout below takes on.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioMode, mode)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.anchorView, "@android:id/content")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The anchor's 300x300 size comes only from its layout params, since it is never measured.
        // The image view sits two levels below it, with a plain FrameLayout in between.
        FrameLayout anchor = new FrameLayout(context);
        anchor.setId(android.R.id.content);
        anchor.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        FrameLayout middle = new FrameLayout(context);
        anchor.addView(middle);
        middle.addView(view);
        // The width spec is always EXACTLY. A height of 0 turns into UNSPECIFIED, and any other
        // height stays EXACTLY.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, height == 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        // The drawable is 2:1, so a width of 400 gives a height of 200, and the exact height of
        // 999 is overridden.
        assertEquals("400x200", measure("heightFromWidth", "1.0", 400, 999));
        // A height of 100 with the 2:1 ratio gives a width of 200.
        assertEquals("200x100", measure("widthFromHeight", "1.0", 999, 100));
        // With both modes set, the 2:1 drawable fits inside the 300x300 box at its full width,
        // giving 300x150.
        assertEquals("300x150", measure("heightFromWidth|widthFromHeight", "1.0", 300, 300));
        // The height is left open here, but the width of 300 still yields 150.
        assertEquals("300x150", measure("heightFromWidth|widthFromHeight", "1.0", 300, 0));
        // The anchor caps the box to 300 x (300 * 0.25) before fitting.
        assertEquals("150x75", measure("heightFromWidth|widthFromHeight", "0.25", 400, 400));
        // Height from the anchor-capped width (300); the width spec itself stays.
        assertEquals("400x150", measure("heightFromWidth", "0.25", 400, 400));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // The activity is fully set up so that its content is attached to a window. Only views
        // attached to a window are detached when they are removed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Two items give the list some rows to drop, so the test also runs with a
                // non-empty adapter.
                return 2;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);

        // Removing the list from an attached parent detaches it from the window, which is the
        // moment the adapter should be cleared.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesGlideConfigurationFromTheManifest() throws Exception {
        // The test expects the manifest's meta-data to declare exactly one module.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertSame(GlideConfiguration.class, modules.get(0).getClass());
        // decodeFormat is private, so it is read by reflection. Glide.get builds the instance and
        // applies the module from the manifest.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(context)));
    }
}
