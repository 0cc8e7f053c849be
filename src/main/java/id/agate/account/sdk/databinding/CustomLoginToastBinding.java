/*
 * Binds the views of the custom_login_toast layout, a LinearLayout root holding an image and a
 * message text, so callers reach them as fields instead of through repeated lookups. The inflate
 * overloads build the view tree from the layout and pass its root to bind, which finds each child
 * by ID and wraps the views in one object whose getRoot returns the root for display.
 */
package id.agate.account.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import id.agate.account.sdk.R;

public final class CustomLoginToastBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout customLoginToastLayout;

    @NonNull
    public final ImageView customToastImage;

    @NonNull
    public final TextView customToastMessage;

    private CustomLoginToastBinding(@NonNull LinearLayout rootView,
                                    @NonNull LinearLayout customLoginToastLayout,
                                    @NonNull ImageView customToastImage,
                                    @NonNull TextView customToastMessage) {
        this.rootView = rootView;
        this.customLoginToastLayout = customLoginToastLayout;
        this.customToastImage = customToastImage;
        this.customToastMessage = customToastMessage;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CustomLoginToastBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the layout gets no parent layout params and is never attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CustomLoginToastBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so the parent still supplies layout params; attaching happens
        // in the next step, which needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.custom_login_toast, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CustomLoginToastBinding bind(@NonNull View rootView) {
        int id;
        // Any lookup that returns null breaks out of this block with id still holding the failing
        // ID, so the exception below can name that view.
        missingId:
        {
            // The root must itself be a LinearLayout, or this cast throws ClassCastException.
            LinearLayout customLoginToastLayout = (LinearLayout) rootView;

            id = R.id.custom_toast_image;
            ImageView customToastImage = rootView.findViewById(id);
            if (customToastImage == null) {
                break missingId;
            }

            id = R.id.custom_toast_message;
            TextView customToastMessage = rootView.findViewById(id);
            if (customToastMessage == null) {
                break missingId;
            }

            return new CustomLoginToastBinding((LinearLayout) rootView, customLoginToastLayout,
                    customToastImage, customToastMessage);
        }
        // Turns the numeric ID into its resource name so the message identifies the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
