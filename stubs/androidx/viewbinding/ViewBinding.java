// Stand-in for androidx.viewbinding (not served by any registry reached here): the one member the
// generated bindings under databinding/ implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
