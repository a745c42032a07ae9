/*
 * Builds AppInfoView in code inside a bare activity and checks that it shows the app name and the
 * launcher icon. It then builds the view again from an attribute set, to check that
 * info_background colours both the root view and the mask view.
 */
package com.free.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.base.view.AppInfoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job "AppInfoView shows the app's name and icon". */
@RunWith(RobolectricTestRunner.class)
public class AppInfoViewTest {

    @Test
    public void showsAppNameAndIcon() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppInfoView view = new AppInfoView(activity);
        // The view is attached as the content of a set-up activity; the lookups below still go
        // through the view itself.
        activity.setContentView(view);

        // The name must come through as the app's label text, and the icon must be set at all.
        assertEquals("Free VPN", ((TextView) view.findViewById(R.id.tvAppName)).getText().toString());
        ImageView icon = view.findViewById(R.id.ivAppIcon);
        assertNotNull(icon.getDrawable());
        // getCreatedFromResId shows that the drawable came from the launcher icon resource, not
        // just that some image is present.
        assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // From XML, info_background colours the view and its mask.
        AppInfoView tinted = new AppInfoView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.info_background, "#FF112233").build());
        // The same ARGB value must reach both backgrounds as plain ColorDrawables; the cast fails
        // if some other drawable type was set.
        assertEquals(Color.parseColor("#FF112233"),
                ((ColorDrawable) tinted.findViewById(R.id.rootView).getBackground()).getColor());
        assertEquals(Color.parseColor("#FF112233"),
                ((ColorDrawable) tinted.findViewById(R.id.maskView).getBackground()).getColor());
    }
}
