/*
 * Stand-in for the Android data-binding runtime at the API that the generated binding classes
 * use (its 3.2+ runtime is not served by any registry this build can reach).
 */
package android.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        if (!TextUtils.equals(view.getText(), text == null ? "" : text)) {
            view.setText(text);
        }
    }
}
