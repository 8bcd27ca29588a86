/*
 * Inflates each page and list-item layout through its generated binding class, using a themed
 * inflater and a detached FrameLayout parent. For the four page bindings, binding the inflated
 * root again with bind must return that same root, which only works when every id the binding
 * expects is found with the right view type. The spinner rows and the support button are only
 * inflated. The button is the only one attached, which the final child count checks.
 */
package com.raldedex.gcszs.ui;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.databinding.FragmentOtherFloatBinding;
import com.raldedex.gcszs.databinding.FragmentOtherMirrorBinding;
import com.raldedex.gcszs.databinding.FragmentOtherStatusBinding;
import com.raldedex.gcszs.databinding.FragmentSettingsBinding;
import com.raldedex.gcszs.databinding.SpinnerDropdownItemBinding;
import com.raldedex.gcszs.databinding.SpinnerItemBinding;
import com.raldedex.gcszs.databinding.ViewSupportBtnBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The layouts the pages show inflate under the app's theme and bind: every id, view type and root type matches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class LayoutBindingTest {

    @Test
    public void pageLayoutsBindUnderTheAppTheme() {
        // Wrapping the application in AppTheme lets the layouts resolve the theme's attributes
        // while they inflate.
        LayoutInflater inf = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        FrameLayout parent = new FrameLayout(inf.getContext());

        FragmentOtherFloatBinding fl = FragmentOtherFloatBinding.inflate(inf, parent, false);
        assertEquals(fl.getRoot(), FragmentOtherFloatBinding.bind(fl.getRoot()).getRoot());
        FragmentOtherStatusBinding st = FragmentOtherStatusBinding.inflate(inf, parent, false);
        assertEquals(st.getRoot(), FragmentOtherStatusBinding.bind(st.getRoot()).getRoot());
        FragmentOtherMirrorBinding mi = FragmentOtherMirrorBinding.inflate(inf, parent, false);
        assertEquals(mi.getRoot(), FragmentOtherMirrorBinding.bind(mi.getRoot()).getRoot());
        FragmentSettingsBinding se = FragmentSettingsBinding.inflate(inf, parent, false);
        assertEquals(se.getRoot(), FragmentSettingsBinding.bind(se.getRoot()).getRoot());
        SpinnerItemBinding.inflate(inf, parent, false);
        SpinnerDropdownItemBinding.inflate(inf, parent, false);
        // attachToParent is true only here, so parent ends with exactly one child.
        ViewSupportBtnBinding.inflate(inf, parent, true);
        assertEquals(1, parent.getChildCount());
    }
}
